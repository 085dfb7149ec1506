/*
 * Kinds of layer attribute field. typeName stores the upper-case constant name, and fromName
 * matches it back without regard to case.
 */
package app.model

/**
 * The type of an attribute field of a layer, stored by name in attribute_fields.data_type and
 * attribute_values.data_type.
 */
enum class MediaType {
    TEXT, NUMERIC, OPTIONS, PHOTO, VIDEO, AUDIO;

    fun typeName(): String = name

    companion object {
        /** Unknown or blank names read as TEXT. */
        fun fromName(name: String): MediaType {
            return values().find { it.name.equals(name, ignoreCase = true) } ?: TEXT
        }
    }
}
