/*
 * Maps the names used by the recording fragments onto the members of the settings, project, layer,
 * feature, map store and activity classes. Each one forwards to a single existing member and adds
 * no logic of its own.
 */
package ui.attribute

import antenna.GeoPoint
import app.map.FeatureStore
import app.model.AdditionalData
import app.model.Attachment
import app.model.Feature
import app.model.Layer
import app.model.MediaType
import app.project.ProjectDb
import app.storage.Config
import app.storage.MediaMode
import app.ui.MapEvents
import np.com.softwel.nwash_wq.MapsActivity

// The forms in which RecordPointFragment and LineAttributeFragment call the settings, the model,
// the map and the activity.

/** Vibrating after a recorded point is the vibration setting. */
internal val Config.vibrateOnRecord: Boolean get() = vibrationEnabled

/** When to ask for media after a recorded point. */
internal val Config.recordPrompt: MediaMode get() = mediaMode

internal fun ProjectDb.Companion.currentInstance(): ProjectDb? = current

internal fun Layer.Companion.findLayer(id: String): Layer? = findById(id)

internal val Attachment.mediaType: MediaType get() = type

/** Adds the fix as the feature's next vertex. */
internal fun Feature.setPoint(pt: GeoPoint, additionalData: AdditionalData?) = addPoint(pt, additionalData)

/**
 * Overwrites any earlier remarks.
 */
internal fun Feature.setNote(note: String) {
    remarks = note
}

internal fun FeatureStore.add(feature: Feature) = addFeature(feature)

internal fun MapsActivity.handleMapEvent(event: MapEvents) = onMapEvent(event)

/**
 * Returns the companion itself, so MapEvents.FACTORY.create(tag) reaches fromString.
 */
internal val MapEvents.Companion.FACTORY: MapEvents.Companion get() = this

internal fun MapEvents.Companion.create(tag: String): MapEvents = fromString(tag)
