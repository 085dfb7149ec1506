/*
 * Undo action that creates a one-point feature on a layer; featureUuid carries the new feature
 * from execute to undo.
 */
package app.undo

import app.geo.LatLng
import app.model.Feature

/**
 * Adds a new point feature at pt to a point layer; undo deletes the feature again.
 */
class AddPointToLayerAction(private val layerUuid: String, private val pt: LatLng) : UndoAction {
    private var featureUuid = ""

    override fun execute() {
        val feature = Feature(-1, layerId = layerUuid, name = "")
        feature.save()
        // The uuid is read after save and used as the point's fid, so the point is tied to the
        // saved feature.
        featureUuid = feature.uuid
        feature.addPoint(FeatureEdits.drawnPoint(featureUuid, pt, ""))
        FeatureEdits.refresh(featureUuid)
    }

    override fun undo() {
        val feature = Feature.findById(featureUuid) ?: return
        // Overlays are removed first, then the feature row is deleted.
        FeatureEdits.removeFromMap(featureUuid)
        feature.delete()
    }
}
