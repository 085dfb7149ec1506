package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
import java.io.FileOutputStream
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
        BinaryWriter.writeInt(content, 1, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeInt(content, line.size, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeInt(content, 0, ByteOrder.LITTLE_ENDIAN)
        for (point in line) {
            BinaryWriter.writeDouble(content, point.longitude, ByteOrder.LITTLE_ENDIAN)
            BinaryWriter.writeDouble(content, point.latitude, ByteOrder.LITTLE_ENDIAN)
        }
        if (is2D) {
            return content
        }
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
        writeProjection()
        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()
        var recordNum = 1
        for (line in lines) {
            val offset = (shpRecords.size / 2) + 50
            val record = buildRecord(line)
            BinaryWriter.writeInt(shpRecords, recordNum, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shpRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
            shpRecords.addAll(record)
            BinaryWriter.writeInt(shxRecords, offset, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shxRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
            recordNum += 1
        }
        val shpHeader = ArrayList<Byte>()
        val shxHeader = ArrayList<Byte>()
        val bbox = computeBounds(lines)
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
}
