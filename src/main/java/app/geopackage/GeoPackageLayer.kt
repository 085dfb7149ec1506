/*
 * Reads the vector features of a GeoPackage, an SQLite database, into AttributeTables. read finds
 * every feature table with its geometry column, readTable loads all rows of one table, and
 * readGeometry skips each blob's header and hands the rest to the Wkb reader. Coordinates pass
 * through the converter obtained for the table's srs_id. The tables to draw are stored as one
 * string joined with "||" and split back on construction.
 */
package app.geopackage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.data.AttributeTable
import app.geo.LatLng
import app.layers.LayerSourceType
import app.model.GeometryType
import app.raster.RasterTileLayer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A layer read from a GeoPackage file: one table per feature table of gpkg_contents, geometries
 * from the GPKG geometry blobs. visibleTables (stored in external_layers.gpkg_layers) are the
 * tables drawn on the map.
 */
class GeoPackageLayer(id: String?, name: String, path: String, visible: Boolean, zIndex: Int, gpkgLayers: String) :
    RasterTileLayer(id, name, path, visible, zIndex, LayerSourceType.GEOPACKAGE) {

    /**
     * Empty pieces are dropped, so an empty stored string gives an empty list rather than one
     * blank table name.
     */
    override val visibleTables: ArrayList<String> =
        ArrayList(gpkgLayers.split(SEPARATOR).filter { it.isNotEmpty() })

    override fun toValues(cv: ContentValues) {
        // Joined with the same separator the constructor splits on, so the stored string rebuilds
        // the same list.
        cv.put("gpkg_layers", visibleTables.joinToString(SEPARATOR))
    }

    override fun read(): List<AttributeTable> {
        // Opened read-only; the finally block closes it even when a query or parse throws.
        val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val ret = ArrayList<AttributeTable>()
            val cur = db.rawQuery(
                "SELECT c.table_name, g.column_name, g.geometry_type_name, g.srs_id FROM gpkg_contents c " +
                    "JOIN gpkg_geometry_columns g ON g.table_name = c.table_name WHERE c.data_type = ? ORDER BY c.table_name",
                arrayOf("features")
            )
            val defs = ArrayList<Array<String>>()
            // Definitions are collected and the cursor closed before any per-table query runs, so
            // only one cursor is open at a time. A null type name becomes "", which geometryType
            // maps to null.
            cur.use { while (it.moveToNext()) defs.add(arrayOf(it.getString(0), it.getString(1), it.getString(2) ?: "", it.getLong(3).toString())) }
            for ((table, geomColumn, typeName, srsId) in defs) {
                ret.add(readTable(db, table, geomColumn, typeName, srsId.toLong()))
            }
            return ret
        } finally {
            db.close()
        }
    }

    private fun readTable(db: SQLiteDatabase, table: String, geomColumn: String, typeName: String, srsId: Long): AttributeTable {
        // The converter depends only on the table's srs_id and is reused for every row.
        val convert = toWgs84(null, srsId)
        // Double quotes in the name are doubled, so it stays one quoted SQL identifier.
        val cur = db.rawQuery("SELECT * FROM \"${table.replace("\"", "\"\"")}\"", null)
        cur.use {
            // -1 when the column is absent; every row is then kept as a record without geometry.
            val geomIndex = it.getColumnIndex(geomColumn)
            val columns = ArrayList<String>()
            // The geometry column is left out so that columns lines up with each record's values.
            for (i in 0 until it.columnCount) if (i != geomIndex) columns.add(it.getColumnName(i))
            var type = geometryType(typeName)
            val rows = ArrayList<Pair<ByteArray?, ArrayList<Any?>>>()
            while (it.moveToNext()) {
                val values = ArrayList<Any?>()
                for (i in 0 until it.columnCount) if (i != geomIndex) values.add(value(it, i))
                rows.add(Pair(if (geomIndex >= 0) it.getBlob(geomIndex) else null, values))
            }
            // Blobs that cannot be decoded give null, and that row becomes a record without a
            // feature.
            val geometries = rows.map { r -> r.first?.let { b -> readGeometry(b, convert) } }
            // A declared type such as GEOMETRY maps to null, so the first decoded geometry's type
            // is used, or POINT when none decodes; every feature is then added with this one table
            // type.
            if (type == null) type = geometries.firstOrNull { g -> g != null }?.first ?: GeometryType.POINT
            val t = AttributeTable(sourceName, table, type, columns)
            for (k in rows.indices) t.add(geometries[k]?.second, type, rows[k].second)
            return t
        }
    }

    private fun value(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        // Blob attributes appear as the text "(blob)" rather than their bytes.
        Cursor.FIELD_TYPE_BLOB -> "(blob)"
        else -> c.getString(i)
    }

    companion object {
        private const val SEPARATOR = "||"

        private fun geometryType(name: String): GeometryType? = when (name.uppercase()) {
            "POINT", "MULTIPOINT" -> GeometryType.POINT
            "LINESTRING", "MULTILINESTRING", "CURVE", "MULTICURVE", "COMPOUNDCURVE", "CIRCULARSTRING" -> GeometryType.LINE
            "POLYGON", "MULTIPOLYGON", "SURFACE", "MULTISURFACE", "CURVEPOLYGON" -> GeometryType.POLYGON
            else -> null
        }

        /** Reads a GPKG geometry blob: header (magic "GP", flags, srs id, envelope), then WKB. */
        fun readGeometry(blob: ByteArray, convert: ((Double, Double) -> DoubleArray)?): Pair<GeometryType, List<List<LatLng>>>? {
            // Header layout: bytes 0–1 magic, byte 2 version, byte 3 flags, bytes 4–7 srs id, then
            // the optional envelope. Blobs shorter than these 8 bytes or without the magic are
            // rejected.
            if (blob.size < 8 || blob[0] != 'G'.code.toByte() || blob[1] != 'P'.code.toByte()) return null
            val flags = blob[3].toInt()
            // Flag bit 0x10 marks an empty geometry, which has no coordinates to read.
            if (flags and 0x10 != 0) return null
            // Bits 1–3 give the envelope kind: 1 holds four doubles (32 bytes), 2 and 3 six, 4
            // eight. Example: flags 0x03 give (3 shr 1) and 7 = 1, so the WKB starts at byte 40.
            val envelope = when ((flags shr 1) and 0x07) {
                1 -> 32
                2, 3 -> 48
                4 -> 64
                else -> 0
            }
            val wkb = Wkb(ByteBuffer.wrap(blob), 8 + envelope, convert)
            val parts = ArrayList<List<LatLng>>()
            // An unknown WKB type or an empty collection gives null.
            val type = wkb.read(parts) ?: return null
            return Pair(type, parts)
        }
    }

    /** Well-known binary reader (ISO and extended Z/M codes), collecting the parts of a geometry. */
    private class Wkb(val b: ByteBuffer, var pos: Int, val convert: ((Double, Double) -> DoubleArray)?) {
        private var dims = 2

        fun read(parts: ArrayList<List<LatLng>>): GeometryType? {
            // The first byte selects the byte order for this geometry; each nested member of a
            // collection sets it again.
            b.order(if (b.get(pos) == 1.toByte()) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
            val code = b.getInt(pos + 1)
            pos += 5
            // Taken as unsigned so the high bits can be tested: 0x80000000 and 0x40000000 add Z
            // and M, and the low 16 bits carry the type.
            val ext = code.toLong() and 0xffffffffL
            var type = (ext and 0xffffL).toInt()
            dims = 2
            if (ext and 0x80000000L != 0L) dims++
            if (ext and 0x40000000L != 0L) dims++
            when (type / 1000) {
                1, 2 -> dims = 3
                3 -> dims = 4
            }
            type %= 1000
            return when (type) {
                1 -> { parts.add(listOf(point())); GeometryType.POINT }
                2 -> { parts.add(line()); GeometryType.LINE }
                // Each polygon ring becomes its own part.
                3 -> { repeat(count()) { parts.add(line()) }; GeometryType.POLYGON }
                4, 5, 6, 7 -> {
                    var t: GeometryType? = null
                    // Members are read recursively into the same parts list, and the result is the
                    // type of the last member that decoded.
                    repeat(count()) { t = read(parts) ?: t }
                    t
                }
                else -> null
            }
        }

        private fun count(): Int {
            val n = b.getInt(pos)
            pos += 4
            return n
        }

        private fun line(): List<LatLng> = (0 until count()).map { point() }

        private fun point(): LatLng {
            val x = b.getDouble(pos)
            val y = b.getDouble(pos + 8)
            // Only x and y are used; pos advances past all dims values, so Z and M are skipped.
            pos += 8 * dims
            // WKB stores x (longitude) first, while LatLng takes latitude first; the converter
            // likewise returns x at index 0 and y at index 1.
            if (convert == null) return LatLng(y, x)
            val r = convert.invoke(x, y)
            return LatLng(r[1], r[0])
        }
    }
}
