/*
 * Writes Polygon or PolygonZ shapefiles in which each input point list becomes one record with a
 * single ring. write() first writes the .prj, then builds all record bytes in memory through
 * writeRecords and buildRecord. Only after that does it build the two 100-byte headers, because
 * their file-length field depends on the record bytes. Empty lists are skipped, so record numbers
 * stay consecutive.
 */
package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
import java.io.FileOutputStream
import java.nio.ByteOrder

class PolygonShapefileWriter(
    shpPath: String,
    shxPath: String,
    prjPath: String,
    private val is2D: Boolean
) : ShapefileWriter(shpPath, shxPath, prjPath) {

    // 5 = Polygon, 15 = PolygonZ
    override fun getShapeType(): Int {
        return if (is2D) {
            5
        } else {
            15
        }
    }

    // Builds a single-ring polygon record, closing the ring by repeating the first point
    private fun buildRecord(line: List<LatLngHeight>): ArrayList<Byte> {
        // The list must not be empty, because line[0] is read. The layout is: shape type, ring
        // bbox, 1 part, line.size + 1 points, part start 0, then XY pairs with longitude as X. A
        // 3D record adds the Z range and Z values, then an M range and M values that are all 0. A
        // triangle gives 112 bytes in 2D and 208 bytes in 3D.
        val content = ArrayList<Byte>()
        BinaryWriter.writeInt(
            content,
            getShapeType(), ByteOrder.LITTLE_ENDIAN
        )
        val bbox = computePointBounds(line)
        BinaryWriter.writeDouble(
            content,
            bbox.minX,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            bbox.minY,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            bbox.maxX,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            bbox.maxY,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeInt(
            content, 1, ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeInt(
            content,
            line.size + 1,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeInt(
            content, 0, ByteOrder.LITTLE_ENDIAN
        )
        for (point in line) {
            BinaryWriter.writeDouble(
                content, point.longitude, ByteOrder.LITTLE_ENDIAN
            )
            BinaryWriter.writeDouble(
                content, point.latitude, ByteOrder.LITTLE_ENDIAN
            )
        }
        BinaryWriter.writeDouble(
            content,
            line[0].longitude,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            line[0].latitude,
            ByteOrder.LITTLE_ENDIAN
        )
        // A 2D record ends after the closing XY pair; the Z and M blocks below exist only for
        // shape type 15.
        if (is2D) {
            return content
        }
        BinaryWriter.writeDouble(
            content,
            bbox.minZ,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            bbox.maxZ,
            ByteOrder.LITTLE_ENDIAN
        )
        for (point in line) {
            BinaryWriter.writeDouble(
                content, point.elevation, ByteOrder.LITTLE_ENDIAN
            )
        }
        BinaryWriter.writeDouble(
            content,
            line[0].elevation,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            0.0,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            content,
            0.0,
            ByteOrder.LITTLE_ENDIAN
        )
        for (point in line) {
            BinaryWriter.writeDouble(
                content,
                0.0,
                ByteOrder.LITTLE_ENDIAN
            )
        }
        BinaryWriter.writeDouble(
            content,
            0.0,
            ByteOrder.LITTLE_ENDIAN
        )
        return content
    }

    private fun writeRecords(
        shpData: ArrayList<Byte>,
        shxData: ArrayList<Byte>,
        lines: ArrayList<List<LatLngHeight>>
    ) {
        var recordNum = 1
        for (line in lines) {
            if (line.size == 0) {
                continue
            }
            // offset in 16-bit words, counting the 50-word file header
            val offset = (shpData.size / 2) + 50
            // offset is read before this record's 8-byte header is appended, so it points at that
            // header. The first record gets 50, and after a 2D triangle (8 + 112 bytes = 60 words)
            // the next record gets 110.
            val record = buildRecord(line)
            // The record header and the .shx entry are both big-endian. Both give the length in
            // 16-bit words of the body only, not counting these 8 bytes.
            BinaryWriter.writeInt(
                shpData, recordNum, ByteOrder.BIG_ENDIAN
            )
            BinaryWriter.writeInt(
                shpData, record.size / 2, ByteOrder.BIG_ENDIAN
            )
            shpData.addAll(record)
            BinaryWriter.writeInt(
                shxData, offset, ByteOrder.BIG_ENDIAN
            )
            BinaryWriter.writeInt(
                shxData, record.size / 2, ByteOrder.BIG_ENDIAN
            )
            recordNum += 1
        }
    }

    fun write(polygons: ArrayList<List<LatLngHeight>>) {
        writeProjection()
        val shpHeader = ArrayList<Byte>()
        val shxHeader = ArrayList<Byte>()
        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()
        // The bounds come from every point of every list; empty lists add nothing.
        val bbox = computeBounds(polygons)
        writeRecords(shpRecords, shxRecords, polygons)
        writeHeader(shpHeader, shpRecords.size / 2, bbox)
        // Each .shx entry is 8 bytes, so the length in the .shx header is 50 plus 4 words per
        // record.
        writeHeader(shxHeader, shxRecords.size / 2, bbox)
        val shpStream = FileOutputStream(shpPath)
        writeBytes(shpStream, shpHeader)
        writeBytes(shpStream, shpRecords)
        shpStream.close()
        val shxStream = FileOutputStream(shxPath)
        writeBytes(shxStream, shxHeader)
        writeBytes(shxStream, shxRecords)
        shxStream.close()
    }

}
