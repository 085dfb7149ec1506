/*
 * Maps the names that the sidebars and the attribute list call onto members of the model, GNSS,
 * map, dialog and activity classes. Every function and property forwards to a single member, often
 * under a different name, so a member's name can change here without touching the callers. Nothing
 * is stored, and getters read their target each time they are used.
 */
package app.ui

import antenna.FixType
import antenna.GeoPoint
import antenna.NmeaParser
import app.layers.LayerListAdapter
import app.map.DrawMenuController
import app.map.FeatureStore
import app.map.MapController
import app.map.MapEntity
import app.map.PolygonOverlay
import app.map.PolylineOverlay
import app.model.Attachment
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.project.ProjectDb
import app.sampling.ui.SanitaryInspectionFragment
import app.sampling.ui.WaterQualityFragment
import app.storage.Config
import app.storage.MediaCapture
import com.github.clans.fab.FloatingActionMenu
import dialogs.FilteredListDialog
import app.layers.FilteredListItem
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import np.com.softwel.nwash_wq.tracking.TrackFeatureService
import listener.FixListener
import android.content.Context

// The forms in which the record sidebar, the point info sidebar and the attribute list call the
// model, the GNSS parts, the map and the activity.

// --- GNSS fix (RecordSidebarFragment)
internal fun GeoPoint.getFixType(): FixType = fixType
internal fun GeoPoint.getAltitude(): Double = altitude
internal fun GeoPoint.getHorizontalError(): Double = horizontalAccuracy
internal fun GeoPoint.getVerticalError(): Double = verticalAccuracy
internal fun FixType.getLabel(): String = label
internal val FixType.description: String get() = label
/**
 * Returns the receiver itself, so a call through instance acts on the same parser.
 */
internal val NmeaParser.instance: NmeaParser get() = this
/**
 * Reads AppContext of App through its companion.
 */
internal fun App.Companion.getAppContext(): Context = AppContext
internal fun GnssConnectionService.Companion.getGnssReceiver() = gnssReceiver
internal fun GnssConnectionService.Companion.isConnected(): Boolean = isConnected

/** The largest position error a recorded point may have. */
internal fun Config.getMaxPositionError(): Double = getAccuracyLimit()

/**
 * isRecording of the service is what counts as tracking.
 */
internal fun TrackFeatureService.Companion.isTracking(): Boolean = isRecording()
internal fun TrackFeatureService.Companion.setTrackedFeature(feature: Feature?) = setFeatureTrack(feature)
/**
 * The listener given becomes the service's primary listener, and null is passed through unchanged.
 */
internal fun TrackFeatureService.Companion.setTrackingListener(listener: FixListener?) = setPrimaryListener(listener)

// --- layers and features
internal fun Layer.getId(): String = uuid
internal fun Layer.getName(): String = name
internal fun Layer.getGroup(): String = group
internal fun Layer.getGeometryType(): GeometryType = geometryType
internal fun Layer.attachments(): List<Attachment> = attachments
internal fun Layer.nameField(): String = labelField
/**
 * The name of the layer symbol's shape.
 */
internal fun Layer.iconName(): String = symbol.shape.name

/** The layer kind the attribute list enables its inputs by is the layer's name ("Tube Well"). */
internal fun Layer.kind(): String = name
/**
 * Null when no layer has the id.
 */
internal fun Layer.Companion.find(id: String): Layer? = findById(id)
internal fun Layer.Companion.getGroupNames(): List<String> = getGroups()
internal fun Layer.Companion.getLayers(): List<Layer> = getAll()
/**
 * Keeps only the entries that are Layer and drops any other type that getLayers returns.
 */
internal fun LayerListAdapter.getItems(): List<Layer> = getLayers().filterIsInstance<Layer>()

/**
 * find and load both look the feature up with findById, so they give the same result, null when
 * nothing matches.
 */
internal fun Feature.Companion.find(uuid: String): Feature? = findById(uuid)
internal fun Feature.Companion.load(uuid: String): Feature? = findById(uuid)
internal val Feature.Points: List<FeaturePoint> get() = points
/**
 * Reading label gives name, and setting label overwrites name.
 */
internal var Feature.label: String
    get() = name
    set(value) {
        name = value
    }

/** The id shown for a point feature. */
internal val Feature.pointId: Int get() = id

/** The time of the feature's (first) point. */
internal val Feature.fixTime: Long get() = points.firstOrNull()?.time ?: 0L
/**
 * layer() gives the feature's Layer, and layerId() gives only its id string.
 */
internal fun Feature.layer(): Layer = layer
internal fun Feature.layerId(): String = layerId
internal fun Feature.itemId(): String = uuid
internal fun Feature.geometryType(): GeometryType = geometryType
/**
 * The same list as the Points property.
 */
internal fun Feature.points(): List<FeaturePoint> = points

/** The feature's values keyed by field key; fields without a value are left out. */
internal fun Feature.attachments(): Map<String, Attachment> = attributes.filterValues { it.value != null }

/**
 * These read-only views rename the point's stored fields; fixType is the stored fix quality as an
 * Int, not a FixType.
 */
internal val FeaturePoint.sequence: Int get() = seq
internal val FeaturePoint.latitude: Double get() = lat
internal val FeaturePoint.longitude: Double get() = lon
internal val FeaturePoint.altitude: Double get() = elv
internal val FeaturePoint.orthoHeight: Double get() = orthoHt
internal val FeaturePoint.fixType: Int get() = fixQuality
internal val FeaturePoint.instrumentHeight: Double get() = instrumentHt

/** A media file name recorded with the point. */
internal val FeaturePoint.photoPath: String get() = additionalData

/** The source of the point's position: its fix quality, 0 for a point placed by hand. */
internal fun FeaturePoint.source(): Int = fixQuality

/** The point's elevation, which a marker shows as its title. */
internal fun FeaturePoint.value(): Double = elv

/**
 * name() and label() both give the attribute's name.
 */
internal fun Attachment.name(): String = name
internal fun Attachment.label(): String = name
internal fun Attachment.type(): MediaType = type
internal fun Attachment.options(): List<String> = options
/**
 * A null value reads as an empty string.
 */
internal fun Attachment.value(): String = value ?: ""
/**
 * Forwards to typeName of the media type.
 */
internal fun MediaType.key(): String = typeName()

// --- map

/** Draws the feature again from its stored rows. */
internal fun FeatureStore.onMapLongPress(feature: Feature) = addFeature(feature)
/**
 * The entity's tag serves as the feature id.
 */
internal fun MapEntity.featureId(): String = tag
/**
 * Setting the label on either overlay writes its label property.
 */
internal fun PolylineOverlay.setLabel(text: String) {
    label = text
}
internal fun PolygonOverlay.setLabel(text: String) {
    label = text
}
internal fun DrawMenuController.getDrawMenu(): FloatingActionMenu = drawMenu

// --- activity, dialogs and sidebars
internal val MapsActivity.mediaCapture: MediaCapture get() = fileAttributeManager
/**
 * Minimizing the sidebar gives the map full size, and restoring it resets the sidebar width.
 */
internal fun MapsActivity.minimizeSidebar() = setMapFullSize()
internal fun MapsActivity.restoreSidebar() = setMapSidebarWidth()
/**
 * Null whenever current is null.
 */
internal fun ProjectDb.Companion.getInstance(): ProjectDb? = current
/**
 * Sets the feature the fragment works on; the sanitary inspection form below does the same.
 */
internal fun WaterQualityFragment.setPointFeature(feature: Feature) {
    pointFeature = feature
}
internal fun SanitaryInspectionFragment.setPointFeature(feature: Feature) {
    pointFeature = feature
}
/**
 * The lambda receives the item picked from the list.
 */
internal fun FilteredListDialog.setOnItemSelected(listener: (FilteredListItem) -> Unit) {
    onItemSelected = listener
}
/**
 * Calls getSelectedFeature on every read.
 */
internal val ui.attribute.LineAttributeFragment.selectedFeature: Feature? get() = getSelectedFeature()
/**
 * FACTORY is the companion object itself, so FACTORY.newInstance and a direct call behave the
 * same.
 */
internal val dialogs.NewLayerDialog.Companion.FACTORY: dialogs.NewLayerDialog.Companion get() = this
/**
 * drawn and tgt pass straight to create.
 */
internal fun dialogs.NewLayerDialog.Companion.newInstance(drawn: Boolean, tgt: androidx.fragment.app.Fragment?) = create(drawn, tgt)
