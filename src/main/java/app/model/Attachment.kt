/*
 * Maps attribute field definitions to and from rows of attribute_fields. save() updates by uuid
 * and inserts only when no row changed, so one call both creates and edits a field. Readers build
 * instances from the cursor's current row. value stays null unless Feature.attributes fills it in.
 */
package app.model

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getStringValue

/**
 * An attribute field of a feature layer (a row of attribute_fields, key = its uuid). Read
 * through a feature, it also holds that feature's value (attribute_values.value).
 * Options of an OPTIONS field are kept comma-separated in field_choices.
 */
class Attachment(
    val key: String,
    val layerId: String,
    var name: String,
    var type: MediaType,
    var options: List<String> = emptyList(),
    var value: String? = null,
) {

    fun save() {
        val cv = ContentValues()
        cv.put("uuid", key)
        cv.put("layer_id", layerId)
        cv.put("field_name", name)
        cv.put("data_type", type.typeName())
        // Options are joined with commas and split on the same character when read back, so
        // ["a","b"] is stored as "a,b".
        cv.put("field_choices", options.joinToString(","))
        val db = ProjectDb.current!!.db
        // update returns the number of rows changed, and 0 means no field with this uuid exists
        // yet.
        if (db.update("attribute_fields", cv, "uuid=?", arrayOf(key)) == 0) {
            db.insert("attribute_fields", null, cv)
        }
    }

    companion object {

        fun fromCursor(cursor: Cursor): Attachment {
            val choices = cursor.getStringValue("field_choices")
            // An empty field_choices string maps to no options, since splitting it would give one
            // empty option.
            return Attachment(
                cursor.getStringValue("uuid"),
                cursor.getStringValue("layer_id"),
                cursor.getStringValue("field_name"),
                MediaType.fromName(cursor.getStringValue("data_type")),
                if (choices.isEmpty()) emptyList() else choices.split(","),
            )
        }

        fun fromId(id: String): Attachment? {
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT * FROM attribute_fields WHERE uuid=?", arrayOf(id))
            // Only the first row is used, and the result is null when no field has this id.
            val result = if (cursor.moveToFirst()) fromCursor(cursor) else null
            cursor.close()
            return result
        }

        /** The fields of a layer in the order they were added. */
        fun forLayer(layerId: String): ArrayList<Attachment> {
            val out = ArrayList<Attachment>()
            // ORDER BY rowid gives the order in which the fields were inserted.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT * FROM attribute_fields WHERE layer_id=? ORDER BY rowid", arrayOf(layerId))
            if (cursor.moveToFirst()) {
                do {
                    out.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }
    }
}
