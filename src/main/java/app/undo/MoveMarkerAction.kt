/*
 * Records a finished marker drag so it can be undone. The new position is read from the marker
 * when the action is built. execute parses the marker tag to find the points row and its old
 * position, writes the new position through FeatureEdits.movePoint and refreshes the feature. undo
 * writes the old position back and also moves the marker.
 */
package app.undo

import app.geo.LatLng
import app.map.MarkerOverlay
import app.model.Feature
import app.model.GeometryType
import app.storage.AppUtils

/**
 * Stores where a feature vertex or photo marker was dragged to (the marker already shows the new
 * position); undo moves the point and the marker back to where they were.
 * Tags: FEATURE||layer||feature||seq[||key] (a point feature has one point) and PHOTO||uuid, whose
 * position is the points row with the photo's uuid.
 */
class MoveMarkerAction(private val marker: MarkerOverlay) : UndoAction {
    private val newPosition: LatLng = marker.position
    private var oldPosition: LatLng? = null
    private var pointUuid = ""
    private var featureUuid = ""

    override fun execute() {
        val parts = marker.tag.split("||")
        when (parts[0]) {
            "FEATURE" -> {
                val feature = Feature.findById(parts[2]) ?: return
                val point = if (feature.geometryType == GeometryType.POINT) {
                    feature.points.firstOrNull()
                } else {
                    // A missing or non-numeric seq in the tag matches no vertex, so execute stops
                    // without moving anything.
                    feature.points.firstOrNull { it.seq == parts.getOrNull(3)?.toIntOrNull() }
                } ?: return
                featureUuid = feature.uuid
                pointUuid = point.uuid
                oldPosition = point.latLng
            }
            "PHOTO" -> {
                pointUuid = parts[1]
                oldPosition = FeatureEdits.pointPosition(pointUuid) ?: return
            }
            else -> return
        }
        FeatureEdits.movePoint(pointUuid, newPosition)
        if (featureUuid != "") FeatureEdits.refresh(featureUuid)
    }

    override fun undo() {
        // Null when execute returned early, so there is nothing to restore.
        val old = oldPosition ?: return
        FeatureEdits.movePoint(pointUuid, old)
        marker.position = old
        if (featureUuid != "") FeatureEdits.refresh(featureUuid)
        // Skipped when there is no map layer or it has no cadControl.
        AppUtils.getMapLayer()?.cadControl?.invalidate()
    }
}
