package app.localdb

import app.feature.Feature
import app.geometry.LatLng
import app.sanitary.InspectionSample
import app.sanitary.InspectionTemplate
import app.sanitary.WaterQualitySample
import app.schema.ColumnDef

/**
 * Returns the InspectionSample row count of the feature's database.
 */
fun countTubeWells(feature: Feature) :Int {
    val db = feature.database
    return InspectionSample.count(db)
}

fun hasRecordsIn(column: ColumnDef) : Boolean {
    val db = column.database
    // True when either table has at least one row.
    return WaterQualitySample.queries.count(db) > 0 || InspectionSample.count(db) > 0
}

fun hasRecords(feature: Feature) : Boolean {
    val db = feature.database
    return WaterQualitySample.queries.count(db) > 0 || InspectionSample.count(db) > 0
}

/**
 * Counts WaterQualitySample rows only. Inspection samples are not included.
 */
fun countRecords(feature: Feature) : Int {
    val db = feature.database
    return WaterQualitySample.queries.count(db)
}

fun hasIncompleteItems(feature: Feature) : Boolean{
    return findIncompleteItems(feature).count() > 0
}

// Templates of the feature's layer that apply: either without a condition attribute,
// or with at least one condition set whose values all match the feature's attachments.
fun findIncompleteItems(feature: Feature) : ArrayList<InspectionTemplate> {
    val result = ArrayList<InspectionTemplate>()
    val attributes = feature.layer.attributes
    val layerName = feature.layer.name
    val inspectionTemplates = InspectionTemplate.all()
    val filteredTemplates = inspectionTemplates.filter {it.layer == layerName}
    if(filteredTemplates.count() == 0) {
        return result
    }

    val attachments = feature.attachments
    for(template in filteredTemplates) {
        // A blank attribute means the template applies with no condition.
        if(template.attribute.isBlank()){
            result.add(template)
            continue
        }

        for(item in template.attributeList) {
            var match = true
            // Fields with no matching layer attribute or no photo key are skipped and do not break
            // the match, so an empty condition set matches. A missing attachment compares as null.
            item.keys.forEach search@{dbField ->
                val attr = attributes.firstOrNull{it.attribute == dbField} ?: return@search
                val key = attr.photoKey ?: return@search
                val attachment = attachments[key]
                val curAttrValue = attachment?.getValue()
                val ifAttrValue = item[dbField]
                if(ifAttrValue != null && curAttrValue !in ifAttrValue) {
                    match = false
                    return@search
                }
            }
            if(match) {
                result.add(template)
                // One matching condition set is enough. The break keeps the template from being
                // added twice.
                break
            }
        }
    }
    return result
}

fun firstChildOf(feature: Feature): LatLng {
    // Throws NoSuchElementException when the feature has no points.
    return feature.points.first().latLng
}
