/*
 * Turns points into point shape record contents and passes them to writeFiles of ShapefileWriter
 * with the bounds of the non-null points. write reduces each geometry to its first vertex and then
 * goes through writePoints.
 */
package app.shapefile

import app.storage.LatLngHeight
import binary.BinaryWriter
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
        // A null becomes a record holding only shape type 0, which is 4 bytes against 20 for a 2D
        // point.
        if (point == null) {
            BinaryWriter.writeInt(content, 0, ByteOrder.LITTLE_ENDIAN)
            return content
        }
        BinaryWriter.writeInt(content, getShapeType(), ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, point.longitude, ByteOrder.LITTLE_ENDIAN)
        BinaryWriter.writeDouble(content, point.latitude, ByteOrder.LITTLE_ENDIAN)
        // PointZ adds elevation as Z and then M, making 36 bytes.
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
        // Null points still get records but do not count toward the bounds.
        writeFiles(points.map { buildRecord(it) }, computePointBounds(points.filterNotNull()))
    }
}
