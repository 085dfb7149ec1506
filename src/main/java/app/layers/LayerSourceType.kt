/*
 * Kinds of external layer, each stored as its text; fromValue maps stored text back to its
 * constant and returns null when none matches.
 */
package app.layers

/**
 * Kind of an external layer, stored as text in external_layers.source_type.
 */
enum class LayerSourceType(private val text: String) {
    XYZ("XYZ"),
    WMS("WMS"),
    MBTILES("MBTILES"),
    SHAPEFILE("SHAPEFILE"),
    GEOJSON("GEOJSON"),
    GEOPACKAGE("GEOPACKAGE");

    fun value(): String = text

    companion object {
        fun fromValue(value: String): LayerSourceType? = values().firstOrNull { it.text == value }
    }
}
