/*
 * Holds one row of the points table in memory, built from a GNSS fix or a cursor and written back
 * with insert(). Rows are grouped by fid and ordered by seq. snap_id holds another point's uuid,
 * and featuresAt follows it back to the features that share that position.
 */
package app.model

import android.content.ContentValues
import android.database.Cursor
import antenna.GeoPoint
import app.geo.LatLng
import app.project.ProjectDb
import app.storage.getDoubleValue
import app.storage.getIntValue
import app.storage.getLongValue
import app.storage.getStringValue
import java.util.UUID

/**
 * One row of the points table: a vertex of a feature (fid = feature uuid, seq = its order), a
 * point of a GPS track, or the position of a photo.
 */
class FeaturePoint(
    val uuid: String,
    val fid: String,
    var seq: Int,
    val lat: Double,
    val lon: Double,
    val elv: Double,
    val orthoHt: Double,
    val time: Long,
    val startTime: Long,
    val instrumentHt: Double,
    val fixQuality: Int,
    val speed: Double,
    val snapId: String,
    val additionalData: String,
) {
    /**
     * Builds a new LatLng on each access.
     */
    val latLng: LatLng
        get() = LatLng(lat, lon)

    /** Map coordinates as the GeoJSON export reads them: x = longitude, y = latitude, z = elevation. */
    val x: Double
        get() = lon
    val y: Double
        get() = lat
    val z: Double
        get() = elv
    /** Points snapped onto this one carry this key in their snap_id. */
    val key: String
        get() = uuid

    /** Writes this point as a row of the points table under the given feature and seq (a new uuid if it has none). */
    fun insert(fid: String = this.fid, seq: Int = this.seq) {
        // fid and seq default to this point's own values. Feature.addPoint passes the owner's uuid
        // and the next seq, which is how a point from fromGeoPoint gets placed, since it is built
        // with an empty fid and seq 0.
        val cv = ContentValues()
        // The generated uuid is not stored back on this object, so each insert of a point without
        // a uuid writes a row with a different uuid.
        cv.put("uuid", uuid.ifEmpty { UUID.randomUUID().toString() })
        cv.put("fid", fid)
        cv.put("seq", seq)
        cv.put("lat", lat)
        cv.put("lon", lon)
        cv.put("elv", elv)
        cv.put("ortho_ht", orthoHt)
        cv.put("time", time)
        cv.put("start_time", startTime)
        cv.put("instrument_ht", instrumentHt)
        cv.put("fix_quality", fixQuality)
        cv.put("speed", speed)
        cv.put("snap_id", snapId)
        cv.put("additional_data", additionalData)
        // insertOrThrow throws SQLException on failure instead of returning -1.
        ProjectDb.current!!.db.insertOrThrow("points", null, cv)
    }

    companion object {

        /** A new point (no uuid yet) from a GNSS fix; fix_quality is the fix's GGA code. */
        internal fun fromGeoPoint(pt: GeoPoint, additionalData: AdditionalData?): FeaturePoint {
            // uuid, fid and snapId start empty. The fix gives the position, heights, speed and
            // both timestamps.
            return FeaturePoint(
                uuid = "", fid = "", seq = 0,
                lat = pt.latitude, lon = pt.longitude, elv = pt.altitude, orthoHt = pt.orthoHeight,
                time = pt.timestamp, startTime = pt.fixTimestamp, instrumentHt = pt.instrumentHeight,
                fixQuality = pt.fixType.code, speed = pt.speed, snapId = "",
                additionalData = additionalData?.text ?: "",
            )
        }

        fun fromCursor(cursor: Cursor): FeaturePoint {
            // fix_quality is read with 1 passed as the helper's default.
            return FeaturePoint(
                uuid = cursor.getStringValue("uuid"),
                fid = cursor.getStringValue("fid"),
                seq = cursor.getIntValue("seq"),
                lat = cursor.getDoubleValue("lat"),
                lon = cursor.getDoubleValue("lon"),
                elv = cursor.getDoubleValue("elv"),
                orthoHt = cursor.getDoubleValue("ortho_ht"),
                time = cursor.getLongValue("time"),
                startTime = cursor.getLongValue("start_time"),
                instrumentHt = cursor.getDoubleValue("instrument_ht"),
                fixQuality = cursor.getIntValue("fix_quality", 1),
                speed = cursor.getDoubleValue("speed"),
                snapId = cursor.getStringValue("snap_id"),
                additionalData = cursor.getStringValue("additional_data"),
            )
        }

        /** The points of one feature or track, in seq order. */
        fun pointsOf(fid: String): ArrayList<FeaturePoint> {
            val out = ArrayList<FeaturePoint>()
            // ORDER BY seq keeps the vertex order, and gaps in seq are left as they are.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT * FROM points WHERE fid=? ORDER BY seq", arrayOf(fid))
            if (cursor.moveToFirst()) {
                do {
                    out.add(fromCursor(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }

        /**
         * The features that have a point snapped onto the point with this key, each with the seq
         * of that point.
         */
        fun featuresAt(key: String): List<Pair<Feature, Int>> {
            val out = ArrayList<Pair<Feature, Int>>()
            // Each matching row costs one more feature query.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT fid, seq FROM points WHERE snap_id=?", arrayOf(key))
            if (cursor.moveToFirst()) {
                do {
                    val feature = Feature.findById(cursor.getStringValue("fid"))
                    if (feature != null) {
                        // Rows whose fid matches no feature are skipped. A feature appears once
                        // per snapped vertex, so it can repeat with different seqs.
                        out.add(Pair(feature, cursor.getIntValue("seq")))
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }
    }
}
