/*
 * Maps water-quality samples to and from the WaterQualitySample table through ProjectDb.current.
 * That database must be open, or the !! calls throw. fromCursor and listFromCursor turn query rows
 * into objects, and toContentValues feeds insert and update. Measured values in WaterQualityValue
 * rows link to a sample through its uuid, and delete removes the sample and those values together.
 * Strings put into SQL text have each single quote doubled so they stay inside the quoted literal.
 */
package app.sanitary

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getBlobOrNull
import app.storage.getBooleanValue
import app.storage.getDoubleValue
import app.storage.getIntValue
import app.storage.getLongValue
import app.storage.getStringValue
import java.util.ArrayList
import java.util.UUID

class WaterQualitySample {
    /**
     * Stays -1 until insert stores the row id returned by the insert.
     */
    var rowId : Int = -1
    /**
     * update and delete match rows by this uuid, and it is also the sample_uuid of this sample's
     * values. Each new instance gets a fresh random one.
     */
    var uuid : String = UUID.randomUUID().toString()
    var pointId : String = ""
    var pointType : String = ""
    var sampleCode : String = ""
    /**
     * Defaults to the time the object was created, in epoch milliseconds.
     */
    var samplingTime : Long = System.currentTimeMillis()
    var testingTime : Long = 0
    var latitude : Double = 0.0
    var longitude : Double = 0.0
    var elevation : Double = 0.0
    var labTest : Boolean = false
    var photo1 : ByteArray? = null
    var photo2 : ByteArray? = null
    var photo3 : ByteArray? = null
    var photo4 : ByteArray? = null
    var descPhoto1 : String = ""
    var descPhoto2 : String = ""
    var descPhoto3 : String = ""
    var descPhoto4 : String = ""
    var labUuid : String = ""
    /**
     * Written as 1 or 0 in is_new. Once it is false, delete does nothing.
     */
    var isNew = true

    // Only samples still flagged as new are removed, together with their values
    fun delete(){
        // A sample that is no longer new stays in the database, and so do its values.
        if (!isNew) return
        ProjectDb.current!!.execSql("DELETE FROM WaterQualitySample WHERE uuid='${uuid.replace("'", "''")}';")
        ProjectDb.current!!.execSql("DELETE FROM ${WaterQualityValue.ValueQueries.getTableName()} WHERE sample_uuid='${uuid.replace("'", "''")}'")
    }
    companion object SampleQueries{
        /**
         * Reads the row the cursor is already on. It neither moves nor closes the cursor, so the
         * caller positions it first.
         */
        fun fromCursor(cursor: Cursor) : WaterQualitySample{
            val sample = WaterQualitySample()
            with(cursor){
                sample.rowId = this.getIntValue("id")
                sample.uuid = this.getStringValue("uuid")
                sample.pointId = this.getStringValue("point_id")
                sample.pointType = this.getStringValue("point_type")
                sample.sampleCode = this.getStringValue("sample_code")
                sample.samplingTime = this.getLongValue("sampling_time")
                sample.testingTime = this.getLongValue("testing_time")
                sample.latitude = this.getDoubleValue("latitude")
                sample.longitude = this.getDoubleValue("longitude")
                sample.elevation = this.getDoubleValue("elevation")
                sample.labTest = this.getBooleanValue("lab_test")
                sample.photo1 = this.getBlobOrNull("photo1")
                sample.photo2 = this.getBlobOrNull("photo2")
                sample.photo3 = this.getBlobOrNull("photo3")
                sample.photo4 = this.getBlobOrNull("photo4")
                sample.descPhoto1 = this.getStringValue("desc_photo1")
                sample.descPhoto2 = this.getStringValue("desc_photo2")
                sample.descPhoto3 = this.getStringValue("desc_photo3")
                sample.descPhoto4 = this.getStringValue("desc_photo4")
                sample.labUuid = this.getStringValue("lab_uuid")
                sample.isNew = this.getBooleanValue("is_new")
            }
            return sample
        }

        /**
         * Walks every row from the first one and closes the cursor afterwards. An empty result
         * gives an empty list, and the cursor cannot be reused after this call.
         */
        fun listFromCursor(cursor: Cursor): ArrayList<WaterQualitySample>{
            val list = ArrayList<WaterQualitySample>()
            if (cursor.moveToFirst()){
                do{
                    list.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        fun getAll() : ArrayList<WaterQualitySample>{
            return listFromCursor(ProjectDb.current!!.query("SELECT * FROM WaterQualitySample"))
        }

        fun countByPointId(pointID: String) : Int{
            val cursor = ProjectDb.current!!.query("SELECT COUNT(*) FROM WaterQualitySample WHERE point_id='${pointID.replace("'", "''")}'")
            // COUNT(*) normally returns exactly one row. The 0 only covers a cursor that has no
            // row.
            val n = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return n
        }

        fun findByPointId(pointID: String) : ArrayList<WaterQualitySample>{
            return listFromCursor(ProjectDb.current!!.query("SELECT * FROM WaterQualitySample WHERE point_id='${pointID.replace("'", "''")}'"))
        }

        fun findByUuid(uuid: String): WaterQualitySample?{
            // If several rows share the uuid, only one is returned. If none match, the result is
            // null.
            val cursor = ProjectDb.current!!.query("SELECT * FROM WaterQualitySample WHERE uuid='${uuid.replace("'", "''")}' LIMIT 1")
            val sample = if (cursor.moveToFirst()) fromCursor(cursor) else null
            cursor.close()
            return sample
        }
    }

    /**
     * The id column is not written. insert takes the row id from the insert result instead.
     */
    fun toContentValues() : ContentValues{
        val values = ContentValues()
        values.put("uuid",uuid)
        values.put("point_id",pointId)
        values.put("point_type",pointType)
        values.put("latitude",latitude)
        values.put("longitude",longitude)
        values.put("elevation",elevation)
        values.put("sample_code",sampleCode)
        values.put("sampling_time",samplingTime)
        values.put("testing_time",testingTime)
        values.put("lab_test",labTest)
        values.put("photo1",photo1)
        values.put("photo2",photo2)
        values.put("photo3",photo3)
        values.put("photo4",photo4)
        values.put("desc_photo1",descPhoto1)
        values.put("desc_photo2",descPhoto2)
        values.put("desc_photo3",descPhoto3)
        values.put("desc_photo4",descPhoto4)
        // Stored as 1 or 0, the same form fromCursor reads back through getBooleanValue.
        values.put("is_new",if (isNew) 1 else 0)
        values.put("lab_uuid",labUuid)

        return values
    }

    fun insert(){
        // SQLiteDatabase.insert returns -1 when the insert fails, so rowId stays -1 in that case.
        // The long id is cut down to Int.
        rowId = ProjectDb.current!!.db.insert("WaterQualitySample",null,this.toContentValues()).toInt()
    }

    fun update(){
        // Matches on uuid rather than rowId, so a sample whose row id is unknown can still be
        // updated. If no row has this uuid, nothing changes and no row is inserted.
        ProjectDb.current!!.db.update("WaterQualitySample",this.toContentValues(),"uuid=?", arrayOf(uuid))
    }
}
