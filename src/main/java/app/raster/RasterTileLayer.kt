/*
 * Base class for external vector layers whose subclasses supply read(). The result is cached on
 * the first access to attributeTables, and all lookups, value lists and the extent work from that
 * cache. The companion's toWgs84 builds a converter from a source CRS to longitude and latitude.
 */
package app.raster

import android.util.Log
import app.data.AttributeTable
import app.layers.LayerSourceType
import app.maplayer.MapLayer
import app.model.GeometryType
import mil.nga.proj.ProjectionFactory

/**
 * An external vector file layer that the map draws into its tiles (shapefile, GeoPackage):
 * attribute tables with their features, read from the file on first use.
 */
abstract class RasterTileLayer(
    id: String?,
    name: String,
    path: String,
    visible: Boolean,
    zIndex: Int,
    sourceType: LayerSourceType,
) : MapLayer(id, name, path, visible, zIndex, sourceType) {

    /**
     * Null until the first read; afterwards it holds the cached tables, even after a failed read.
     */
    private var loaded: LinkedHashMap<String, AttributeTable>? = null

    protected abstract fun read(): List<AttributeTable>

    /** Tables by name; empty when the file can't be read. */
    val attributeTables: Map<String, AttributeTable>
        get() = synchronized(this) {
            if (loaded == null) {
                val map = LinkedHashMap<String, AttributeTable>()
                try {
                    for (t in read()) map[t.name] = t
                } catch (e: Exception) {
                    Log.e("LAYERS", "Can't read $path: $e")
                }
                loaded = map
            }
            loaded!!
        }

    open val tables: List<String>
        get() = attributeTables.keys.toList()

    /** Names of the tables drawn on the map. */
    open val visibleTables: ArrayList<String>
        get() = ArrayList(tables)

    val sourceName: String
        get() = id

    fun displayName(): String = name

    /**
     * Throws a NullPointerException when no table has that name.
     */
    fun getTable(name: String): AttributeTable = attributeTables[name]!!

    /**
     * Unknown tables report POINT.
     */
    fun geometryTypeOf(table: String): GeometryType = attributeTables[table]?.geometryType ?: GeometryType.POINT

    /** The distinct values of a field, as text, in the order they first occur. */
    fun valuesOf(table: String, field: String): List<String> {
        val t = attributeTables[table] ?: return emptyList()
        val i = t.columns.indexOf(field)
        if (i < 0) return emptyList()
        // Nulls become "", so null and empty values merge; records "A", null, "A", 3 give "A", "",
        // "3".
        return t.records.map { (it.getOrNull(i) ?: "").toString() }.distinct()
    }

    /** West, south, east, north of all features, or null without features. */
    fun extent(): DoubleArray? {
        var w = Double.MAX_VALUE
        var s = Double.MAX_VALUE
        var e = -Double.MAX_VALUE
        var n = -Double.MAX_VALUE
        for (t in attributeTables.values) for (f in t.features) for (part in f.parts) for (p in part) {
            w = minOf(w, p.lon); e = maxOf(e, p.lon); s = minOf(s, p.lat); n = maxOf(n, p.lat)
        }
        // w > e holds only when no point was seen; a single point at lon 85, lat 27 gives 85, 27,
        // 85, 27.
        return if (w > e) null else doubleArrayOf(w, s, e, n)
    }

    companion object {
        /**
         * A converter of source x/y to longitude/latitude for a CRS given as WKT or EPSG code;
         * null when the source is already WGS 84 or the CRS is unknown.
         */
        fun toWgs84(wkt: String?, epsg: Long?): ((Double, Double) -> DoubleArray)? {
            return try {
                val projection = when {
                    // An EPSG code takes precedence over WKT; 4326 or a code of 0 or less means no
                    // conversion.
                    epsg != null -> if (epsg == 4326L || epsg <= 0L) return null else ProjectionFactory.getProjection(epsg)
                    !wkt.isNullOrBlank() -> ProjectionFactory.getProjectionByDefinition(wkt)
                    else -> return null
                }
                val transform = projection.getTransformation(4326L)
                // A CRS the transformation reports as the same projection also gives null;
                // otherwise the lambda returns what transform gives for x, y.
                if (transform.isSameProjection) null else { x, y -> transform.transform(x, y) }
            } catch (e: Exception) {
                // Any failure, such as an unknown code, yields null, and the coordinates are then
                // read unchanged.
                Log.e("LAYERS", "Unknown projection, coordinates read as longitude/latitude: $e")
                null
            }
        }
    }
}
