/*
 * Parses a shapefile's geometry records, together with the matching dBase attribute rows, into a
 * single AttributeTable. read walks the .shp records in order and pairs the n-th geometry with the
 * n-th .dbf record, converting coordinates when the .prj supplies a projection. The .shp buffer
 * switches byte order per field, because record headers are big-endian and shape contents are
 * little-endian. Dbf decodes the field descriptors once and then slices each fixed-width record by
 * field offset.
 */
package shapefile

import app.data.AttributeTable
import app.geo.LatLng
import app.layers.LayerSourceType
import app.model.GeometryType
import app.raster.RasterTileLayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * A layer read from a shapefile. path is the file name without extension; the geometries come
 * from path.shp, the attributes from path.dbf (text in the charset named by path.cpg, else
 * ISO-8859-1) and the coordinate system from path.prj. It has one table, named "".
 */
class ShapefileLayer(id: String?, name: String, path: String, visible: Boolean, zIndex: Int) :
    RasterTileLayer(id, name, path, visible, zIndex, LayerSourceType.SHAPEFILE) {

    override fun read(): List<AttributeTable> {
        val shp = ByteBuffer.wrap(File("$path.shp").readBytes())
        val dbfFile = File("$path.dbf")
        val dbf = if (dbfFile.exists()) Dbf(ByteBuffer.wrap(dbfFile.readBytes()), charset()) else null
        val prj = File("$path.prj").takeIf { it.exists() }?.readText()
        // convert may be null, and then readShape keeps the file's x and y as longitude and
        // latitude.
        val convert = toWgs84(prj, null)

        shp.order(ByteOrder.LITTLE_ENDIAN)
        // The shape type at byte 32 of the main header sets the geometry type of the whole table.
        val type = geometryType(shp.getInt(32))
        val table = AttributeTable(sourceName, "", type, ArrayList(dbf?.fields?.map { it.name } ?: emptyList()))
        // Records start after the fixed 100-byte main header.
        var pos = 100
        var index = 0
        // At least the 8-byte record header must fit, so a truncated tail ends the loop.
        while (pos + 8 <= shp.limit()) {
            shp.order(ByteOrder.BIG_ENDIAN)
            // The content length is counted in 16-bit words, so 10 words means 20 bytes.
            val length = shp.getInt(pos + 4) * 2
            val start = pos + 8
            pos = start + length
            // A record too short to hold its shape type, or one reaching past the end of the file,
            // stops reading, and the records before it are kept.
            if (length < 4 || pos > shp.limit()) break
            shp.order(ByteOrder.LITTLE_ENDIAN)
            val parts = readShape(shp, start, convert)
            // index pairs this geometry with the dbf record in the same position; with no dbf, or
            // past its record count, the attributes are an empty list.
            table.add(parts, type, dbf?.record(index) ?: ArrayList())
            index++
        }
        return listOf(table)
    }

    /**
     * A missing .cpg, or a charset name that is unknown or unreadable, falls back to ISO-8859-1.
     */
    private fun charset(): Charset {
        val cpg = File("$path.cpg")
        return try {
            if (cpg.exists()) Charset.forName(cpg.readText().trim()) else Charsets.ISO_8859_1
        } catch (e: Exception) {
            Charsets.ISO_8859_1
        }
    }

    /** Dbase III table: field descriptors, then fixed-width records. */
    private class Dbf(val buf: ByteBuffer, val charset: Charset) {
        class Field(val name: String, val type: Char, val offset: Int, val length: Int)

        val fields = ArrayList<Field>()
        val count: Int
        val headerLength: Int
        val recordLength: Int

        init {
            buf.order(ByteOrder.LITTLE_ENDIAN)
            // The record count is at byte 4, the header length at byte 8 and the record length at
            // byte 10, with both lengths read as unsigned 16-bit values.
            count = buf.getInt(4)
            headerLength = buf.getShort(8).toInt() and 0xffff
            recordLength = buf.getShort(10).toInt() and 0xffff
            var p = 32
            // Field data starts at byte 1 of each record, after the deletion flag byte.
            var offset = 1
            // Descriptors are 32 bytes each, starting at byte 32 and ending at the header
            // terminator byte or at the end of the header.
            while (p + 32 <= headerLength && buf.get(p) != 0x0D.toByte()) {
                val nameBytes = ByteArray(11)
                buf.position(p)
                buf.get(nameBytes)
                // Names are 11 bytes padded with zero bytes, and the padding is cut off.
                val name = String(nameBytes, charset).substringBefore('\u0000').trim()
                val length = buf.get(p + 16).toInt() and 0xff
                fields.add(Field(name, buf.get(p + 11).toInt().toChar(), offset, length))
                offset += length
                p += 32
            }
        }

        fun record(i: Int): ArrayList<Any?> {
            val ret = ArrayList<Any?>()
            // An index beyond the record count gives an empty list instead of reading past the
            // records.
            if (i >= count) return ret
            val start = headerLength + i * recordLength
            for (f in fields) {
                val bytes = ByteArray(f.length)
                buf.position(start + f.offset)
                buf.get(bytes)
                // Every value is kept as trimmed text, whatever the field type.
                ret.add(String(bytes, charset).trim())
            }
            return ret
        }
    }

    companion object {
        /**
         * Only the last digit counts, so the Z and M variants map like the plain types, and
         * multipoint (8) becomes POINT.
         */
        fun geometryType(shapeType: Int): GeometryType = when (shapeType % 10) {
            3 -> GeometryType.LINE
            5 -> GeometryType.POLYGON
            else -> GeometryType.POINT
        }

        /** The parts of one shape record starting at start (after the record header). */
        fun readShape(b: ByteBuffer, start: Int, convert: ((Double, Double) -> DoubleArray)?): List<List<LatLng>>? {
            fun point(at: Int): LatLng {
                val x = b.getDouble(at)
                val y = b.getDouble(at + 8)
                // Shapefiles store x before y, so x becomes the longitude.
                if (convert == null) return LatLng(y, x)
                val r = convert(x, y)
                return LatLng(r[1], r[0])
            }
            val type = b.getInt(start)
            // 31 is MultiPatch (3D surfaces), not drawn
            if (type == 31) return null
            return when (type % 10) {
                // A point record holds its x and y right after the 4-byte shape type.
                1 -> listOf(listOf(point(start + 4)))
                8 -> {
                    // A 32-byte bounding box follows the type, then the point count at offset 36
                    // and the points from offset 40, 16 bytes each.
                    val n = b.getInt(start + 36)
                    (0 until n).map { listOf(point(start + 40 + it * 16)) }
                }
                3, 5 -> {
                    val numParts = b.getInt(start + 36)
                    val numPoints = b.getInt(start + 40)
                    // Points follow the array of part start indices, so with 2 parts the points
                    // begin at start + 52.
                    val pointsAt = start + 44 + numParts * 4
                    (0 until numParts).map { k ->
                        val from = b.getInt(start + 44 + k * 4)
                        // Each part runs up to the next part's first index, and the last part runs
                        // to numPoints: parts [0, 3] with 5 points give points 0–2 and 3–4.
                        val to = if (k + 1 < numParts) b.getInt(start + 44 + (k + 1) * 4) else numPoints
                        (from until to).map { point(pointsAt + it * 16) }
                    }
                }
                else -> null
            }
        }
    }
}
