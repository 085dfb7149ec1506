/*
 * Undo action that keeps the feature, its points and its set values in memory before deleting
 * them, so that undo can rebuild the rows.
 */
package app.undo

import app.model.AttachmentSaver
import app.model.Feature
import app.model.FeaturePoint

/**
 * Deletes a feature with its vertices and attribute values; undo writes them back under the same
 * uuids and shows the feature again.
 */
class DeleteFeatureAction(private val featureUuid: String) : UndoAction {
    private var feature: Feature? = null
    private var points: List<FeaturePoint> = emptyList()
    private var values: List<AttachmentSaver> = emptyList()

    override fun execute() {
        val f = Feature.findById(featureUuid) ?: return
        feature = f
        points = f.points
        // Only values that are set are kept, each as an AttachmentSaver for the same feature uuid.
        values = f.attributes.values.filter { it.value != null }
            .map { AttachmentSaver(featureUuid, it.key, it.type.typeName(), it.value!!) }
        FeatureEdits.removeFromMap(featureUuid)
        f.delete()
    }

    override fun undo() {
        val f = feature ?: return
        // The feature row is written first with id -1 and the old uuid; refresh, which finds the
        // feature by uuid, then draws it once the points and values are back.
        Feature(-1, f.layerId, f.name, f.remarks, f.uuid).save()
        for (p in points) p.insert()
        for (v in values) v.save()
        FeatureEdits.refresh(featureUuid)
    }
}
