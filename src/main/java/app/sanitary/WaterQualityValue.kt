/*
 * Holds one measured value of one parameter for one sample, stored in the WaterQualityValues table
 * and linked to the sample by sample_uuid. save decides between insert and update from rowId. The
 * ValueQueries companion reads rows back and exposes the table name for other classes such as
 * WaterQualitySample.delete.
 */
package app.sanitary

import android.content.ContentValues
import android.database.Cursor
import app.project.ProjectDb
import app.storage.getBooleanValue
import app.storage.getIntValue
import app.storage.getStringValue
import java.util.ArrayList
import java.util.UUID

class WaterQualityValue {
    var rowId : Int = -1
    /**
     * Until it is set to a sample's uuid, this random default links the value to no sample.
     */
    var sampleUuid : String = UUID.randomUUID().toString()
    var parameterId : Int = -1
    var value : String = ""
    var labTest : Boolean = false
    fun save(){
        val values  = ContentValues()
        values.put("sample_uuid",sampleUuid)
        values.put("parameter_id",parameterId)
        values.put("value",value)
        values.put("lab_test",if (labTest) 1 else 0)
        // A rowId of -1 means the value is not stored yet. The first save inserts and keeps the
        // new id, for example 12, so a second save updates the row with id=12.
        if (rowId == -1) rowId = ProjectDb.current!!.db.insert(ValueQueries.getTableName(),null,values).toInt()
        else ProjectDb.current!!.db.update(ValueQueries.getTableName(),values,"id=?",arrayOf(rowId.toString()))
    }
    companion object ValueQueries{
        private const val TABLE_NAME = "WaterQualityValues"
        fun getTableName(): String{
            return TABLE_NAME
        }

        fun fromCursor(cursor: Cursor): WaterQualityValue{
            val value = WaterQualityValue()
            with(cursor){
                value.rowId = this.getIntValue("id")
                value.sampleUuid = this.getStringValue("sample_uuid")
                value.parameterId = this.getIntValue("parameter_id")
                value.value = this.getStringValue("value")
                value.labTest = this.getBooleanValue("lab_test")
            }
            return value
        }

        fun findBySampleUuid(sampleUuid: String): ArrayList<WaterQualityValue>{
            val list = ArrayList<WaterQualityValue>()
            // Single quotes in the uuid are doubled. No match gives an empty list, and the cursor
            // is closed either way.
            val cursor = ProjectDb.current!!.query("SELECT * FROM ${getTableName()} WHERE sample_uuid='${sampleUuid.replace("'", "''")}'")
            if (cursor.moveToFirst()){
                do{
                    list.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return  list
        }
    }
}
