/*
 * Shared helpers of the undo actions. They build hand-drawn points, edit rows of the points table
 * through the open ProjectDb, and redraw or remove a feature's overlays through the map layer's
 * FeatureStore. Each database helper needs a project to be open, as it dereferences
 * ProjectDb.current with !!.
 */
package app.undo

import android.content.ContentValues
import app.geo.LatLng
import app.model.Feature
import app.model.FeaturePoint
import app.project.ProjectDb
import app.storage.AppUtils
import java.util.UUID

/**
 * The row edits and map refreshes the undo actions share: points are written to the points table
 * of the open project, and the feature's overlays are redrawn through the map's FeatureStore.
 */
internal object FeatureEdits {

    /** A vertex placed on the map by hand: fix quality 0, no elevation, taken now. */
    fun drawnPoint(fid: String, pt: LatLng, snapId: String): FeaturePoint {
        val now = System.currentTimeMillis()
        // seq is 0 here, and time and startTime share one clock reading.
        return FeaturePoint(
            uuid = UUID.randomUUID().toString(), fid = fid, seq = 0,
            lat = pt.lat, lon = pt.lon, elv = 0.0, orthoHt = 0.0,
            time = now, startTime = now, instrumentHt = 0.0, fixQuality = 0, speed = 0.0,
            snapId = snapId, additionalData = "",
        )
    }

    fun deletePoint(uuid: String) {
        // Deletes by uuid; an unknown uuid deletes no rows.
        ProjectDb.current!!.db.delete("points", "uuid=?", arrayOf(uuid))
    }

    /** Adds delta to the seq of the feature's points whose seq is at least fromSeq. */
    fun shiftSeq(fid: String, fromSeq: Int, delta: Int) {
        // Example: seqs 0, 1, 2 with fromSeq 1 and delta 1 become 0, 2, 3, which opens a slot at
        // 1; a delta of -1 closes it again.
        ProjectDb.current!!.db.execSQL(
            "UPDATE points SET seq=seq+? WHERE fid=? AND seq>=?",
            arrayOf<Any>(delta, fid, fromSeq)
        )
    }

    fun movePoint(uuid: String, pt: LatLng) {
        val cv = ContentValues()
        cv.put("lat", pt.lat)
        cv.put("lon", pt.lon)
        // Only lat and lon change; the other columns stay as they are.
        ProjectDb.current!!.db.update("points", cv, "uuid=?", arrayOf(uuid))
    }

    fun pointPosition(uuid: String): LatLng? {
        val cursor = ProjectDb.current!!.db.rawQuery("SELECT lat, lon FROM points WHERE uuid=?", arrayOf(uuid))
        // Null when no row has the uuid; the cursor is closed before returning.
        val result = if (cursor.moveToFirst()) LatLng(cursor.getDouble(0), cursor.getDouble(1)) else null
        cursor.close()
        return result
    }

    /** Redraws the feature's overlays from its stored rows. */
    fun refresh(featureUuid: String) {
        val feature = Feature.findById(featureUuid) ?: return
        // Does nothing when the feature is gone or no map layer is present.
        AppUtils.getMapLayer()?.featureStore?.addFeature(feature)
    }

    fun removeFromMap(featureUuid: String) {
        // Needs only the uuid, with no database lookup here.
        AppUtils.getMapLayer()?.featureStore?.removeFeature(featureUuid)
    }
}
