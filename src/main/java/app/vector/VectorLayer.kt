/*
 * Turns a GeoJSON file into one attribute table. read accepts a FeatureCollection, a single
 * Feature or a bare geometry and collects the property names as columns. It then lets geometry
 * flatten each feature's shape into lists of positions and adds one row per feature, with the
 * values in column order.
 */
package app.vector

import app.data.AttributeTable
import app.geo.LatLng
import app.layers.LayerSourceType
import app.raster.RasterTileLayer
import app.model.GeometryType
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A layer read from a GeoJSON file (WGS 84 longitude/latitude), drawn by the map's measure
 * handler. The features are held in one table, ""; its columns are the property names of all
 * features.
 */
class VectorLayer(id: String?, name: String, path: String, visible: Boolean, zIndex: Int) :
    RasterTileLayer(id, name, path, visible, zIndex, LayerSourceType.GEOJSON) {

    /** The features and properties of the file (the layer's one table, ""). */
    val table: AttributeTable
        get() = attributeTables[""] ?: AttributeTable(id, "", GeometryType.POINT, ArrayList())

    override fun read(): List<AttributeTable> = listOf(read(File(path).readText()))

    private fun read(text: String): AttributeTable {
        val root = JSONObject(text)
        // A bare geometry is wrapped in a Feature with no properties, so it becomes one row of
        // nulls.
        val features = when (root.optString("type")) {
            "FeatureCollection" -> root.getJSONArray("features").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            "Feature" -> listOf(root)
            else -> listOf(JSONObject().put("type", "Feature").put("geometry", root))
        }
        val columns = ArrayList<String>()
        for (f in features) {
            val props = f.optJSONObject("properties") ?: continue
            // Columns are the union of all keys in first-seen order: {a,b} then {b,c} gives a, b,
            // c. Features without properties add no columns.
            for (k in props.keys()) if (k !in columns) columns.add(k)
        }
        val parsed = features.map { f ->
            val parts = ArrayList<List<LatLng>>()
            val type = f.optJSONObject("geometry")?.let { geometry(it, parts) }
            Triple(f, type, parts)
        }
        // The first recognised geometry type names the table; with none recognised, or no
        // features, it is POINT. Features with a missing or unknown geometry get that type and no
        // parts.
        val tableType = parsed.firstNotNullOfOrNull { it.second } ?: GeometryType.POINT
        val table = AttributeTable(id, "", tableType, columns)
        for ((f, type, parts) in parsed) {
            val props = f.optJSONObject("properties")
            val values = ArrayList<Any?>()
            // isNull is true for an absent key or a JSON null, so both become null; other values
            // are stored as org.json returned them.
            for (c in columns) values.add(if (props == null || props.isNull(c)) null else props.get(c))
            table.add(parts, type ?: tableType, values)
        }
        return table
    }

    private fun geometry(g: JSONObject, parts: ArrayList<List<LatLng>>): GeometryType? {
        // The geometry types below need coordinates; without them c!! throws and the whole read
        // fails. Every line and every polygon ring, holes included, becomes its own part, and so
        // does each point of a MultiPoint.
        val c = g.optJSONArray("coordinates")
        return when (g.optString("type")) {
            "Point" -> { parts.add(listOf(position(c!!))); GeometryType.POINT }
            "MultiPoint" -> { lines(c!!).forEach { parts.add(listOf(it)) }; GeometryType.POINT }
            "LineString" -> { parts.add(lines(c!!)); GeometryType.LINE }
            "MultiLineString" -> { each(c!!) { parts.add(lines(it)) }; GeometryType.LINE }
            "Polygon" -> { each(c!!) { parts.add(lines(it)) }; GeometryType.POLYGON }
            "MultiPolygon" -> { each(c!!) { p -> each(p) { parts.add(lines(it)) } }; GeometryType.POLYGON }
            "GeometryCollection" -> {
                val a = g.getJSONArray("geometries")
                var t: GeometryType? = null
                // All members' parts are kept, but the collection takes the type of its last
                // recognised member.
                for (i in 0 until a.length()) t = geometry(a.getJSONObject(i), parts) ?: t
                t
            }
            else -> null
        }
    }

    private fun each(a: JSONArray, f: (JSONArray) -> Unit) {
        for (i in 0 until a.length()) f(a.getJSONArray(i))
    }

    private fun lines(a: JSONArray): List<LatLng> = (0 until a.length()).map { position(a.getJSONArray(it)) }

    /**
     * GeoJSON puts longitude first, so index 1 is latitude; a third value such as altitude is
     * ignored.
     */
    private fun position(a: JSONArray): LatLng = LatLng(a.getDouble(1), a.getDouble(0))

    companion object {
        fun all(): List<VectorLayer> = allOf()
    }
}
