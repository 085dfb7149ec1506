/*
 * Pairs each point marker shape with a display label. The stored form is the constant name,
 * matched exactly, while fromLabel maps a shown label back to a shape. Both lookups return null
 * when nothing matches.
 */
package app.model

/**
 * The marker shape of a point layer, stored by name in feature_layers.point_symbol.
 */
enum class IconShape(val label: String) {
    TRIANGLE("Triangle"),
    SQUARE("Square"),
    CIRCLE("Circle"),
    FILLED_CIRCLE("Filled Circle");

    companion object {
        /**
         * Used by Layer when the stored shape name is not recognised.
         */
        fun getDefault(): IconShape = CIRCLE

        fun fromName(name: String): IconShape? = values().find { it.name == name }

        fun fromLabel(label: String?): IconShape? = values().find { it.label == label }
    }
}
