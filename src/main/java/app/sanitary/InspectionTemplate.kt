/*
 * Loads question templates from the SanitaryInspectionTemplate table, splitting each row's options
 * text and parsing its attribute JSON into lists of string-to-list maps. loadAll builds each
 * object field by field and calls parseAttributes only after attribute is set.
 */
package app.sanitary

import app.project.ProjectDb
import app.storage.getIntValue
import app.storage.getStringValue
import org.json.JSONArray

class InspectionTemplate {
  var id: Int = -1
  var question: String = ""
  var layer: String = ""
  var attribute: String = ""
  val options: ArrayList<String> = ArrayList()
  val attributeList: ArrayList<HashMap<String, ArrayList<String>>> = ArrayList()

  /**
   * Expects a JSON array of objects in which each value is an array of strings; for example
   * [{"a":["x","y"]}] adds one map from a to [x, y]. Entries are appended, so a second call
   * duplicates them, and malformed JSON throws JSONException.
   */
  fun parseAttributes() {
    if (this.attribute.isBlank()) return
    val attrJSON = JSONArray(this.attribute)
    val attrCount = attrJSON.length()
    for (i in 0 until attrCount) {
      val attrObjectJSON = attrJSON.getJSONObject(i)
      val attrObj: HashMap<String, ArrayList<String>> = hashMapOf()
      val keys = attrObjectJSON.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val valueList: ArrayList<String> = ArrayList()
        val valuesJSON = attrObjectJSON.getJSONArray(key)
        val valueCount = valuesJSON.length()
        for (j in 0 until valueCount) {
          valueList.add(valuesJSON.getString(j))
        }
        attrObj[key] = valueList
      }
      this.attributeList.add(attrObj)
    }
  }

  companion object {
    private const val TABLE_NAME = "SanitaryInspectionTemplate"

    fun getTableName(): String = TABLE_NAME

    fun loadAll(): ArrayList<InspectionTemplate> {
      val templates: ArrayList<InspectionTemplate> = ArrayList()
      val cursor = ProjectDb.current!!.query("SELECT * FROM ${this.getTableName()}")
      if (cursor.moveToFirst()) {
        do {
          with(InspectionTemplate()) {
            this.id = cursor.getIntValue("id")
            this.question = cursor.getStringValue("question")
            this.layer = cursor.getStringValue("layer")
            this.attribute = cursor.getStringValue("attribute")
            val optionsStr = cursor.getStringValue("options")
            // "Yes||No" splits into Yes and No; an empty column still yields one empty option.
            val options = optionsStr.split("||")
            this.options.addAll(options)
            this.parseAttributes()
            templates.add(this)
          }
        } while (cursor.moveToNext())
      }
      cursor.close()
      return templates
    }
  }
}
