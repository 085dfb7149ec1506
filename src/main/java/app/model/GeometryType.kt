/*
 * Lists the feature geometries. fromName matches case-insensitively, so "polygon" and "POLYGON"
 * both read as POLYGON, and unknown text gives null.
 */
package app.model

/**
 * The geometry of a feature layer, stored by name in feature_layers.geom_type.
 */
enum class GeometryType {
    POINT, LINE, POLYGON;

    companion object {
        fun fromName(name: String): GeometryType? {
            return values().find { it.name.equals(name, ignoreCase = true) }
        }
    }
}
