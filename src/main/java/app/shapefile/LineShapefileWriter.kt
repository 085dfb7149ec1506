/*
 * Turns each line of points into the content of one polyline shape record, then hands the list to
 * writeFiles of ShapefileWriter together with the bounds of all lines. is2D picks the shape type
 * and decides whether Z and M arrays follow the XY points. Records keep the order of the input
 * list.
 */
package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
import java.nio.ByteOrder

/**
 * Writes one single-part polyline record per line; the M values are the points' M. A line
 * without vertices gets a null record, so the records stay in step with the .dbf rows.
 */
class LineShapefileWriter(
    shpPath: String,
    shxPath: String,
    prjPath: String,
    private val is2D: Boolean
) : ShapefileWriter(shpPath, shxPath, prjPath) {

    // 3 = PolyLine, 13 = PolyLineZ
    override fun getShapeType(): Int {
        return if (is2D) 3 else 13
    }

    private fun buildRecord(line: List<LatLngHeight>): ArrayList<Byte> {
        val content = ArrayList<Byte>()
        // An empty line would make minOf below throw, so it becomes a record holding only shape
        // type 0.
        if (line.isEmpty()) {
            BinaryWriter.writeInt(content, 0, ByteOrder.LITTLE_ENDIAN)
            return content
        }
        BinaryWriter.writeInt(content, getShapeType(), ByteOrder.LITTLE_ENDIAN)
        val bbox = computePointBounds(line)
        BinaryWriter.writeDouble(content, bbox.minX, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, bbox.minY, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, bbox.maxX, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, bbox.maxY, ByteOrder.LITTLE_ENDIAN)
        // One part starting at point index 0; a 2D line of 3 points takes 4 + 32 + 4 + 4 + 4 + 48
        // = 96 bytes.
        BinaryWriter.writeInt(content, 1, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeInt(content, line.size, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeInt(content, 0, ByteOrder.LITTLE_ENDIAN)
        for (point in line) {
            // X is longitude and Y is latitude.
            BinaryWriter.writeDouble(content, point.longitude, ByteOrder.LITTLE_ENDIAN)
            BinaryWriter.writeDouble(content, point.latitude, ByteOrder.LITTLE_ENDIAN)
        }
        if (is2D) {
            return content
        }
        // The Z range and values follow all XY points, then the M range and values; a Z line of 3
        // points grows to 176 bytes.
        BinaryWriter.writeDouble(content, bbox.minZ, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, bbox.maxZ, ByteOrder.LITTLE_ENDIAN)
        for (point in line) {
            BinaryWriter.writeDouble(content, point.elevation, ByteOrder.LITTLE_ENDIAN)
        }
        BinaryWriter.writeDouble(content, line.minOf { it.M }, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, line.maxOf { it.M }, ByteOrder.LITTLE_ENDIAN)
        for (point in line) {
            BinaryWriter.writeDouble(content, point.M, ByteOrder.LITTLE_ENDIAN)
        }
        return content
    }

    fun write(lines: ArrayList<List<LatLngHeight>>) {
        // computeBounds gets the whole list, while each record uses the bounds of its own line.
        writeFiles(lines.map { buildRecord(it) }, computeBounds(lines))
    }
}
