/*
 * Holds the logic shared by the shapefile writers: bounding boxes over point lists, the fixed WGS
 * 84 geographic .prj text, the 100-byte main header, and copying byte lists to a stream. A
 * subclass supplies getShapeType() and the record bodies. writeFiles then numbers the records,
 * builds the .shx index alongside them, and writes the headers after the records, because the
 * header's length field needs the record total. Subclasses that build the files themselves also
 * call writeHeader directly.
 */
package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
import java.io.FileOutputStream
import java.nio.ByteOrder

abstract class ShapefileWriter(
    val shpPath: String,
    val shxPath: String,
    private val prjPath: String
) {
    /**
     * writeProjection writes this text unchanged, whatever the coordinates are; it declares
     * geographic WGS 84 coordinates in degrees.
     */
    private val projectionWkt =
        "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\"," +
                "6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\"," +
                "0.017453292519943295]]"

    fun computeBounds(lines: ArrayList<List<LatLngHeight>>): BoundingBox {
        val bbox = BoundingBox()
        for (line in lines) {
            for (point in line) {
                bbox.include(point)
            }
        }
        return bbox
    }

    /**
     * Works like computeBounds for a single list; the polygon writer uses it for each record's own
     * bbox.
     */
    fun computePointBounds(points: List<LatLngHeight>): BoundingBox {
        val bbox = BoundingBox()
        for (point in points) {
            bbox.include(point)
        }
        return bbox
    }

    protected fun writeBytes(stream: FileOutputStream, input: ArrayList<Byte>) {
        val nBytes = input.size
        // Copies the boxed bytes into one array so the stream gets a single write call.
        val buffer = ByteArray(nBytes)
        for (i in 0 until nBytes) {
            buffer[i] = input[i]
        }
        stream.write(buffer)
    }

    /**
     * Writes the .prj, and the .shp and .shx files of these record bodies (numbered from 1), with
     * headers that carry bbox.
     */
    protected fun writeFiles(records: List<ArrayList<Byte>>, bbox: BoundingBox) {
        writeProjection()
        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()
        records.forEachIndexed { i, record ->
            val offset = (shpRecords.size / 2) + 50
            BinaryWriter.writeInt(shpRecords, i + 1, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shpRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
            shpRecords.addAll(record)
            BinaryWriter.writeInt(shxRecords, offset, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shxRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
        }
        val shpHeader = ArrayList<Byte>()
        val shxHeader = ArrayList<Byte>()
        writeHeader(shpHeader, shpRecords.size / 2, bbox)
        writeHeader(shxHeader, shxRecords.size / 2, bbox)
        FileOutputStream(shpPath).use {
            writeBytes(it, shpHeader)
            writeBytes(it, shpRecords)
        }
        FileOutputStream(shxPath).use {
            writeBytes(it, shxHeader)
            writeBytes(it, shxRecords)
        }
    }

    /**
     * Creates or overwrites the .prj each time it is called.
     */
    fun writeProjection() {
        val stream = FileOutputStream(prjPath)
        val bytes = projectionWkt.toByteArray(Charsets.UTF_8)
        stream.write(bytes)
        stream.close()
    }

    abstract fun getShapeType(): Int

    // contentLen is the record data length in 16-bit words; the header itself adds 50 words
    protected fun writeHeader(
        header: ArrayList<Byte>,
        contentLen: Int,
        bbox: BoundingBox
    ) {
        // This changes the caller's box. The polygon writer passes the same box to both headers,
        // so the .shx call reads the box as the .shp call left it.
        if (bbox.isEmpty()) {
            bbox.reset()
        }
        // file code
        BinaryWriter.writeInt(
            header, 9994,
            ByteOrder.BIG_ENDIAN
        )
        BinaryWriter.writeInt(
            header, 0, ByteOrder.BIG_ENDIAN
        )
        BinaryWriter.writeInt(
            header, 0, ByteOrder.BIG_ENDIAN
        )
        BinaryWriter.writeInt(
            header, 0, ByteOrder.BIG_ENDIAN
        )
        BinaryWriter.writeInt(
            header, 0, ByteOrder.BIG_ENDIAN
        )
        BinaryWriter.writeInt(
            header, 0, ByteOrder.BIG_ENDIAN
        )
        // The file length is in 16-bit words and includes the header: an empty file gives 50, and
        // one 2D triangle polygon record gives 50 + 60 = 110.
        BinaryWriter.writeInt(
            header, 50 + contentLen,
            ByteOrder.BIG_ENDIAN
        )
        // version
        BinaryWriter.writeInt(
            header, 1000,
            ByteOrder.LITTLE_ENDIAN
        )

        // The shape type and every field after it are little-endian, like the version, while the
        // first seven integers are big-endian.
        BinaryWriter.writeInt(
            header, getShapeType(),
            ByteOrder.LITTLE_ENDIAN
        )

        BinaryWriter.writeDouble(
            header, bbox.minX,
            ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(
            header, bbox.minY,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            header, bbox.maxX,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            header, bbox.maxY,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            header, bbox.minZ,
            ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            header, bbox.maxZ,
            ByteOrder.LITTLE_ENDIAN
        )
        // The M range is always written as 0.0 to 0.0. The header totals 36 bytes of integers and
        // 64 bytes of doubles, which makes the 50 words counted above.
        BinaryWriter.writeDouble(
            header, 0.0, ByteOrder.LITTLE_ENDIAN
        )
        BinaryWriter.writeDouble(
            header, 0.0, ByteOrder.LITTLE_ENDIAN
        )
    }

}
