/*
 * Replaces one stored attribute value of a feature by deleting the old row for that feature and
 * field and inserting a new one.
 */
package app.model

import android.content.ContentValues
import app.project.ProjectDb

/**
 * Writes one attribute value of a feature (attribute_values row item_id/field_id), replacing the
 * value saved before.
 */
class AttachmentSaver(
    private val featureId: String,
    private val attributeId: String,
    private val typeName: String,
    private val value: String,
) {
    fun save() {
        val db = ProjectDb.current!!.db
        // The transaction makes the delete and insert all-or-nothing. If the insert throws,
        // endTransaction runs without setTransactionSuccessful and rolls back the delete, so the
        // old value survives.
        db.beginTransaction()
        try {
            db.delete("attribute_values", "item_id=? AND field_id=?", arrayOf(featureId, attributeId))
            val cv = ContentValues()
            cv.put("item_id", featureId)
            cv.put("field_id", attributeId)
            cv.put("data_type", typeName)
            cv.put("value", value)
            db.insert("attribute_values", null, cv)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
