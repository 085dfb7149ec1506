/*
 * Holds one project attribute; toContentValues maps its fields to columns, and save writes them to
 * the open project.
 */
package app.project

import android.content.ContentValues

/**
 * A project attribute: a row of project_attributes (attr, value, data_type, field_choices,
 * required_field, field_length). The options of an OPTIONS attribute are comma-separated in
 * field_choices.
 */
class DocumentField(
    var name: String,
    var value: String,
    var dataType: FieldType,
    var optionsText: String,
    var required: Boolean,
    var maxLength: Int,
) {
    val options: List<String>
        get() = if (optionsText.isEmpty()) emptyList() else optionsText.split(",")

    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("attr", name)
        cv.put("value", value)
        cv.put("data_type", dataType.typeName())
        cv.put("field_choices", optionsText)
        // required is stored as 1 or 0.
        cv.put("required_field", if (required) 1 else 0)
        cv.put("field_length", maxLength)
        return cv
    }

    /** Writes the attribute's row in the open project, replacing the row of the same name. */
    fun save() {
        ProjectDb.current!!.db.insertWithOnConflict("project_attributes", null, toContentValues(),
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }
}
