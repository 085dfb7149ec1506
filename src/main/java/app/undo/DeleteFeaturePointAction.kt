/*
 * Undo action that removes one vertex by uuid and keeps its FeaturePoint object to insert again.
 */
package app.undo

import app.model.Feature
import app.model.FeaturePoint

/**
 * Deletes one vertex of a feature; undo puts the same row back in its place.
 */
class DeleteFeaturePointAction(private val featureUuid: String, private val pointUuid: String) : UndoAction {
    private var point: FeaturePoint? = null

    override fun execute() {
        // If the feature or the vertex is not found, execute returns before deleting anything and
        // point keeps its old value.
        point = Feature.findById(featureUuid)?.points?.firstOrNull { it.uuid == pointUuid } ?: return
        FeatureEdits.deletePoint(pointUuid)
        FeatureEdits.refresh(featureUuid)
    }

    override fun undo() {
        (point ?: return).insert()
        FeatureEdits.refresh(featureUuid)
    }
}
