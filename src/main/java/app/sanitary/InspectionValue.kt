/*
 * Stores one answer to one template question for one sample in the SanitaryInspectionValues table,
 * keyed by sample_uuid and question_id. save inserts or updates depending on id, and
 * findBySampleUuid loads every answer of a sample.
 */
package app.sanitary

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getIntValue
import app.storage.getStringValue
import java.util.UUID

class InspectionValue {
  var id: Int = -1
  var sampleUuid: String = UUID.randomUUID().toString()
  var questionId: Int = -1
  var value: String = ""

  fun save() {
    val values = ContentValues().apply {
      put("sample_uuid", sampleUuid)
      put("question_id", questionId)
      put("value", "$value")
    }
    // An id of -1 marks a row not yet stored; insert replaces it with the new row id, so later
    // saves update that same row.
    if (id == -1) {
      id = ProjectDb.current!!.db.insert(TABLE_NAME, null, values).toInt()
    } else {
      ProjectDb.current!!.db.update(TABLE_NAME, values, "id=?", arrayOf(id.toString()))
    }
  }

  companion object {
    private const val TABLE_NAME = "SanitaryInspectionValues"

    fun getTableName(): String = TABLE_NAME

    /**
     * Expects the cursor already positioned on a row holding the four columns read here.
     */
    fun fromCursor(cursor: Cursor): InspectionValue {
      return InspectionValue().apply {
        id         = cursor.getIntValue("id")
        sampleUuid = cursor.getStringValue("sample_uuid")
        questionId = cursor.getIntValue("question_id")
        value      = cursor.getStringValue("value")
      }
    }

    fun findBySampleUuid(sampleUuid: String): ArrayList<InspectionValue> {
      val list = ArrayList<InspectionValue>()
      val cursor = ProjectDb.current!!.query("SELECT * FROM ${TABLE_NAME} WHERE sample_uuid='${sampleUuid.replace("'", "''")}'")
      if (cursor.moveToFirst()) {
        do {
          val entry = fromCursor(cursor)
          list.add(entry)
        } while (cursor.moveToNext())
      }
      cursor.close()
      return list
    }
  }
}
