/*
 * Types of project attribute; fromName ignores case and returns null for an unknown name.
 */
package app.project

/**
 * The type of a project attribute, stored by name in project_attributes.data_type.
 */
enum class FieldType {
    TEXT, NUMERIC, OPTIONS;

    fun typeName(): String = name

    companion object {
        fun fromName(name: String): FieldType? = values().find { it.name.equals(name, ignoreCase = true) }
    }
}
