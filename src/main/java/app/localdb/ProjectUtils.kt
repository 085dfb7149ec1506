package app.localdb

import app.geo.LatLng
import app.model.Attachment
import app.model.Feature
import app.sanitary.InspectionSample
import app.sanitary.InspectionTemplate
import app.sanitary.WaterQualitySample

/**
 * Returns the feature's InspectionSample row count.
 */
fun Feature.countInspections() :Int {
    return InspectionSample.countByPointId(uuid)
}

fun hasRecords(feature: Feature) : Boolean {
    // True when either table has at least one row of the feature.
    return WaterQualitySample.countByPointId(feature.uuid) > 0 || InspectionSample.countByPointId(feature.uuid) > 0
}

/**
 * Counts the feature's WaterQualitySample rows only. Inspection samples are not included.
 */
fun Feature.countRecords() : Int {
    return WaterQualitySample.countByPointId(uuid)
}

/** The feature's value of the layer field with this name, or null when the layer has no such field. */
fun Feature.findAttribute(name: String): Attachment? {
    return attributes.values.firstOrNull { it.name == name }
}

fun Feature.hasIncompleteItems() : Boolean{
    return findIncompleteItems().count() > 0
}

// Templates of the feature's layer that apply: either without a condition attribute,
// or with at least one condition set whose values all match the feature's attachments.
fun Feature.findIncompleteItems() : ArrayList<InspectionTemplate> {
    val result = ArrayList<InspectionTemplate>()
    val attributes = layer.attachments
    val layerName = layer.name
    val inspectionTemplates = InspectionTemplate.loadAll()
    val filteredTemplates = inspectionTemplates.filter {it.layer == layerName}
    if(filteredTemplates.count() == 0) {
        return result
    }

    val attachments = this.attributes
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
                val attr = attributes.firstOrNull{it.name == dbField} ?: return@search
                val key = attr.key
                val attachment = attachments[key]
                val curAttrValue = attachment?.value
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

fun Feature.firstLatLng(): LatLng {
    // Throws NoSuchElementException when the feature has no points.
    return points.first().latLng
}
