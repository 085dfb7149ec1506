/*
 * Pairs one water-quality parameter's descriptive fields with its stored value, if there is one,
 * so both can be shown and edited together. toValue turns the entry back into a WaterQualityValue
 * for saving.
 */
package app.sanitary

import java.util.UUID

class FieldValueEntry(field: WaterQualityItem, value: WaterQualityValue?){
    var parameterId : Int = -1
    var category : String = ""
    var fieldLabel : String = ""
    var fieldUnit : String = ""
    var fieldRange : String = ""
    var sqlType : String = "TEXT"
    var sampleUuid : String = UUID.randomUUID().toString()
    /**
     * Without a stored value, "-999" and a valueRowId of -1 are kept. toValue then gives a row id
     * of -1, so WaterQualityValue.save inserts a new row instead of updating one.
     */
    var value = "-999"
    var valueRowId = -1
    var labTest = false
    init {
        parameterId = field.id
        category = field.category
        fieldLabel = field.parameterName
        fieldUnit = field.unit
        fieldRange = field.range
        sqlType = field.dataType
        if (value != null){
            this.sampleUuid = value.sampleUuid
            this.value = value.value
            this.valueRowId = value.rowId
            this.labTest = value.labTest
        }
    }

    fun toValue(): WaterQualityValue{
        val v = WaterQualityValue()
        with(v){
            this.sampleUuid = this@FieldValueEntry.sampleUuid
            this.value = this@FieldValueEntry.value
            this.parameterId = this@FieldValueEntry.parameterId
            this.rowId = this@FieldValueEntry.valueRowId
            this.labTest = this@FieldValueEntry.labTest
        }
        return v
    }
}
