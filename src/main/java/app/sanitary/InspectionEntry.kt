/*
 * Joins a question template with its optional stored answer for editing; toValue turns the result
 * back into an InspectionValue.
 */
package app.sanitary

import java.util.UUID

class InspectionEntry(field: InspectionTemplate, value: InspectionValue?) {
  var sampleUuid: String = UUID.randomUUID().toString()
  var question: String = ""
  var questionId: Int = -1
  var value: String = ""
  var options: ArrayList<String> = ArrayList()
  var valueId: Int = -1

  init {
    this.questionId = field.id
    this.question = field.question
    this.options = field.options
    // Without a stored value, the random sampleUuid and valueId -1 remain, so a later save of
    // toValue() inserts rather than updates.
    value?.let {
      this.sampleUuid = it.sampleUuid
      this.value = it.value
      this.valueId = it.id
    }
  }

  fun toValue(): InspectionValue {
    return InspectionValue().apply {
      id         = this@InspectionEntry.valueId
      sampleUuid = this@InspectionEntry.sampleUuid
      questionId = this@InspectionEntry.questionId
      value      = this@InspectionEntry.value
    }
  }
}
