package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
import java.io.FileOutputStream
import java.nio.ByteOrder

/**
 * Writes one point record per geometry (its first vertex) or per point. A geometry without
 * vertices gets a null record, so the records stay in step with the .dbf rows.
 */
class PointShapefileWriter(
    shpPath: String,
    shxPath: String,
    prjPath: String,
    private val is2D: Boolean
) : ShapefileWriter(shpPath, shxPath, prjPath) {

    // 1 = Point, 11 = PointZ
    override fun getShapeType(): Int {
        return if (is2D) 1 else 11
    }

    private fun buildRecord(point: LatLngHeight?): ArrayList<Byte> {
        val content = ArrayList<Byte>()
        if (point == null) {
            BinaryWriter.writeInt(content, 0, ByteOrder.LITTLE_ENDIAN)
            return content
        }
        BinaryWriter.writeInt(content, getShapeType(), ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, point.longitude, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, point.latitude, ByteOrder.LITTLE_ENDIAN)
        if (!is2D) {
            BinaryWriter.writeDouble(content, point.elevation, ByteOrder.LITTLE_ENDIAN)
            BinaryWriter.writeDouble(content, point.M, ByteOrder.LITTLE_ENDIAN)
        }
        return content
    }

    fun write(geometries: ArrayList<List<LatLngHeight>>) {
        writePoints(geometries.map { it.firstOrNull() })
    }

    fun writePoints(points: List<LatLngHeight?>) {
        writeProjection()
        val shpRecords = ArrayList<Byte>()
        val shxRecords = ArrayList<Byte>()
        val bbox = computePointBounds(points.filterNotNull())
        var recordNum = 1
        for (point in points) {
            val offset = (shpRecords.size / 2) + 50
            val record = buildRecord(point)
            BinaryWriter.writeInt(shpRecords, recordNum, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shpRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
            shpRecords.addAll(record)
            BinaryWriter.writeInt(shxRecords, offset, ByteOrder.BIG_ENDIAN)
            BinaryWriter.writeInt(shxRecords, record.size / 2, ByteOrder.BIG_ENDIAN)
            recordNum += 1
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
}
