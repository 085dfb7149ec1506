/*
 * Undo action that adds a drawn vertex to a feature and redraws the feature; pointUuid links
 * execute to undo.
 */
package app.undo

import app.geo.LatLng
import app.model.Feature

/**
 * Appends a vertex at pt to a line or polygon feature. A non-empty snapId is the key of the map
 * point the vertex was snapped onto. Undo removes the vertex.
 */
class AddPointToFeatureAction(
    private val featureUuid: String,
    private val pt: LatLng,
    private val snapId: String,
) : UndoAction {
    /**
     * Set by execute to the uuid of the vertex it created, and each execute makes a new uuid.
     */
    private var pointUuid = ""

    override fun execute() {
        // If the feature is gone, nothing is added and pointUuid keeps its last value.
        val feature = Feature.findById(featureUuid) ?: return
        val point = FeatureEdits.drawnPoint(featureUuid, pt, snapId)
        pointUuid = point.uuid
        feature.addPoint(point)
        FeatureEdits.refresh(featureUuid)
    }

    override fun undo() {
        FeatureEdits.deletePoint(pointUuid)
        FeatureEdits.refresh(featureUuid)
    }
}
