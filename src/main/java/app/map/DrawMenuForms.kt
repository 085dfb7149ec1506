/*
 * Each declaration forwards one getter, setter or factory call to the model's Kotlin property or
 * companion function that holds the same data. None keeps state or adds logic, except
 * getCoordinates, which builds new values. Because the extensions are internal, these forms are
 * visible only inside this module.
 */
package app.map

import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.geo.LatLng
import app.project.ProjectDb
import app.storage.LatLngHeight
import app.ui.RecordSidebarFragment
import dialogs.NewLayerDialog

// The forms in which DrawMenuController reads the model: getter calls on its Kotlin properties,
// and the names it gives some of its members.

/** The draw menu's enum of MapController.setDrawMode (its own nested DrawMode is another). */
typealias MapDrawMode = DrawMode

internal fun Layer.getUuid(): String = uuid
internal fun Layer.getName(): String = name
internal fun Layer.getGeometryType(): GeometryType = geometryType
internal fun Layer.getGroupName(): String = group
internal fun Layer.getFeatures(): List<Feature> = features

/** The draw menu edits drawn layers, the ones made for drawing by hand. */
internal fun Layer.isEditable(): Boolean = drawn

/**
 * Both lookups forward unchanged to the companion's findFeatures and findById.
 */
internal fun Layer.Companion.featuresOf(layerUuid: String): List<Feature> = findFeatures(layerUuid)
internal fun Layer.Companion.findByUuid(uuid: String): Layer? = findById(uuid)

internal fun Feature.getUuid(): String = uuid
internal fun Feature.getName(): String = name
internal fun Feature.getPointCount(): Int = pointCount
internal fun Feature.getLayer(): Layer = layer
internal fun Feature.getPoints(): List<FeaturePoint> = points
/**
 * Copies each point's lat, lon and elv into a new LatLngHeight in the points' order, so changing
 * the result leaves the feature's points as they were.
 */
internal fun Feature.getCoordinates(): List<LatLngHeight> = points.map { LatLngHeight(it.lat, it.lon, it.elv) }
internal fun Feature.Companion.findByUuid(uuid: String): Feature? = findById(uuid)

internal fun FeaturePoint.getUuid(): String = uuid
internal fun FeaturePoint.getLatitude(): Double = lat
internal fun FeaturePoint.getLongitude(): Double = lon
/**
 * The index is the point's seq value.
 */
internal fun FeaturePoint.getIndex(): Int = seq

internal val LatLng.latitude: Double get() = lat
internal val LatLng.longitude: Double get() = lon

/**
 * Null while no project is open, the case FeatureStore.clear checks before drawing.
 */
internal fun ProjectDb.Companion.getCurrent(): ProjectDb? = current

/**
 * Write-through setters for the sidebar's own properties.
 */
internal fun RecordSidebarFragment.setPrevLayerId(layerId: String) {
    prevLayerId = layerId
}

internal fun RecordSidebarFragment.setLineGroup(featureId: String) {
    lineGroup = featureId
}

/**
 * Forwards to create with the same drawn flag and target fragment.
 */
internal fun NewLayerDialog.Companion.newInstance(drawn: Boolean, tgt: androidx.fragment.app.Fragment?) = create(drawn, tgt)
