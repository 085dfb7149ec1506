/*
 * Holds the parsed contents of one external vector table. records keeps every attribute row and
 * features only the rows that have geometry, each feature pointing back to its row by index. A
 * table can therefore have more records than features.
 */
package app.data

import app.geo.LatLng
import app.model.GeometryType
import shapefile.CategorizedStyle
import shapefile.StyleProvider

/**
 * One geometry of an external vector layer: its parts (rings of a polygon, lines of a
 * multi-line, points of a multi-point) and the index of its attribute record.
 */
class VectorFeature(val geometryType: GeometryType, val parts: List<List<LatLng>>, val recordIndex: Int)

/**
 * The features and attribute records of one table of an external vector layer (the single table
 * "" of a shapefile or GeoJSON file, or one feature table of a GeoPackage). records[i] holds the
 * values in column order.
 */
class AttributeTable(
    val sourceName: String,
    val name: String,
    val geometryType: GeometryType,
    val columns: ArrayList<String>,
) {
    /**
     * Each record's values follow the order of columns.
     */
    val records = ArrayList<ArrayList<Any?>>()
    val features = ArrayList<VectorFeature>()

    /** The single-symbol style saved for this table (or the default symbol). */
    val style: CategorizedStyle
        get() = StyleProvider(sourceName, name).defaultStyle

    /** Adds a feature with its record; a null geometry adds the record alone. */
    fun add(parts: List<List<LatLng>>?, type: GeometryType, values: ArrayList<Any?>) {
        records.add(values)
        // recordIndex is taken right after the record is appended, so it is that record's
        // position, and an empty parts list counts as no geometry. Example: a third row without
        // geometry becomes records[2] with no feature.
        if (parts != null && parts.isNotEmpty()) features.add(VectorFeature(type, parts, records.size - 1))
    }
}
