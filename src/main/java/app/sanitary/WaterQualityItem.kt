/*
 * Reads every row of the WaterQualityTemplate table into WaterQualityItem objects holding each
 * parameter's category, name, unit, range and data type.
 */
package app.sanitary

import app.project.ProjectDb
import app.storage.getIntValue
import app.storage.getStringValue

class WaterQualityItem {
  var id: Int = -1
  var category: String = ""
  var parameterName: String = ""
  var unit: String = ""
  var range: String = ""
  /**
   * The TEXT default applies only to objects built elsewhere; getAll overwrites it with the
   * data_type column.
   */
  var dataType: String = "TEXT"

  companion object {
    fun getAll(): ArrayList<WaterQualityItem> {
      val list = ArrayList<WaterQualityItem>()
      val cursor = ProjectDb.current!!.query("SELECT * FROM WaterQualityTemplate")
      if (cursor.moveToFirst()) {
        do {
          list.add(WaterQualityItem().apply {
            id = cursor.getIntValue("id")
            category = cursor.getStringValue("category")
            parameterName = cursor.getStringValue("parameter_name")
            unit = cursor.getStringValue("unit")
            range = cursor.getStringValue("range")
            dataType = cursor.getStringValue("data_type")
          })
        } while (cursor.moveToNext())
      }
      // The cursor is closed before returning; with no rows the list is empty.
      cursor.close()
      return list
    }
  }
}
