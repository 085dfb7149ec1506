/*
 * Maps inspection samples to and from the SanitaryInspection table of the current ProjectDb.
 * fromCursor and listFromCursor turn query rows into objects, and toContentValues feeds inserts.
 * Deleting a sample also removes its answer rows in the InspectionValue table, linked by
 * sample_uuid. Every call needs ProjectDb.current set, or the !! throws.
 */
package app.sanitary

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getBooleanValue
import app.storage.getDoubleValue
import app.storage.getIntValue
import app.storage.getLongValue
import app.storage.getStringValue
import java.util.UUID

class InspectionSample {
  var id: Int = -1
  var uuid: String = UUID.randomUUID().toString()
  var pointId: String = ""
  var pointType: String = ""
  var latitude: Double = 0.0
  var longitude: Double = 0.0
  var elevation: Double = 0.0
  var time: Long = System.currentTimeMillis()
  var isNew: Boolean = true

  fun delete() {
    // Only samples with isNew set are deleted; for any other sample the call returns without
    // touching the database.
    if (!this.isNew) return
    ProjectDb.current!!.execSql("DELETE FROM ${TABLE_NAME} WHERE uuid='${this.uuid}';")
    ProjectDb.current!!.execSql("DELETE FROM ${InspectionValue.getTableName()} WHERE sample_uuid='${this.uuid}'")
  }

  fun save() {
    // Inserts a new row on every call and keeps the returned row id, which SQLiteDatabase.insert
    // gives as -1 when the insert fails.
    id = ProjectDb.current!!.db.insert(TABLE_NAME, null, toContentValues()).toInt()
  }

  fun toContentValues(): ContentValues {
    return ContentValues().apply {
      put("uuid", uuid)
      put("point_id", pointId)
      put("point_type", pointType)
      put("latitude", latitude)
      put("longitude", longitude)
      put("elevation", elevation)
      put("time", time)
      // The flag is stored as the integer 1 or 0.
      put("is_new", (if (isNew) 1 else 0))
    }
  }

  companion object {
    private const val TABLE_NAME = "SanitaryInspection"
    fun getTableName(): String = TABLE_NAME

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row.
     */
    fun fromCursor(cursor: Cursor): InspectionSample {
      return InspectionSample().apply {
        id        = cursor.getIntValue("id")
        uuid      = cursor.getStringValue("uuid")
        pointId   = cursor.getStringValue("point_id")
        pointType = cursor.getStringValue("point_type")
        latitude  = cursor.getDoubleValue("latitude")
        longitude = cursor.getDoubleValue("longitude")
        elevation = cursor.getDoubleValue("elevation")
        time      = cursor.getLongValue("time")
        isNew     = cursor.getBooleanValue("is_new")
      }
    }

    fun listFromCursor(cursor: Cursor): ArrayList<InspectionSample> {
      val list = arrayListOf<InspectionSample>()
      // An empty result leaves moveToFirst false and yields an empty list; the cursor is closed in
      // either case, so callers must not reuse it.
      if (cursor.moveToFirst()) {
        do {
          list.add(this.fromCursor(cursor))
        } while (cursor.moveToNext())
      }
      cursor.close()
      return list
    }

    fun getAll(): ArrayList<InspectionSample> {
      val cursor = ProjectDb.current!!.query("SELECT * FROM $TABLE_NAME")
      return this.listFromCursor(cursor)
    }

    fun countByPointId(pointID: String): Int {
      // Quotes are doubled so the value stays inside the SQL string literal
      val cursor = ProjectDb.current!!.query("SELECT COUNT(*) FROM $TABLE_NAME WHERE point_id='${pointID.replace("'", "''")}'")
      // Falls back to 0 if the cursor has no row.
      val rs = (if (cursor.moveToFirst()) cursor.getInt(0) else 0)
      cursor.close()
      return rs
    }

    fun findByPointId(pointID: String): ArrayList<InspectionSample> {
      val cursor = ProjectDb.current!!.query("SELECT * FROM ${TABLE_NAME} WHERE point_id='${pointID.replace("'", "''")}'")
      return this.listFromCursor(cursor)
    }

    fun findByUuid(sampleUUID: String): InspectionSample? {
      // LIMIT 1 returns at most the first match; null means no sample has this uuid.
      val cursor = ProjectDb.current!!.query("SELECT * FROM ${TABLE_NAME} WHERE uuid='${sampleUUID.replace("'", "''")}' LIMIT 1")
      val sample = if (cursor.moveToFirst()) fromCursor(cursor) else null
      cursor.close()
      return sample
    }
  }
}
