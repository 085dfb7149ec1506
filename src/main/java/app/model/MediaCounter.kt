/*
 * Stores and reads GPS tracks in the open project's database. The companion's select builds
 * instances from tracks rows, and save and delete write them back. Points sit in the points table,
 * linked by fid. Every derived property (points, length, wkt, mapMarker) calls
 * FeaturePoint.pointsOf again on each access. All members except count use ProjectDb.current!! and
 * throw a NullPointerException when no project is open.
 */
package app.model

import android.content.ContentValues
import android.graphics.Color
import antenna.GeoPoint
import app.map.MapMarker
import app.geo.projection.GeoMath
import app.project.ProjectDb
import app.storage.getStringValue
import java.util.UUID

/**
 * A recorded GPS track: a row of tracks (key = its uuid, label = its description) and its points
 * (points rows with fid = key, in seq order). The colour is kept as text.
 */
class MediaCounter(
    val key: String,
    var name: String,
    var label: String,
    var color: Int,
) {
    /**
     * This is a getter, so each read calls pointsOf anew; code that reads it several times fetches
     * the list several times.
     */
    val points: List<FeaturePoint>
        get() = FeaturePoint.pointsOf(key)

    val pointCount: Int
        get() {
            // Counts rows in SQL instead of loading the points list; a track without points gives
            // 0.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT count(*) FROM points WHERE fid=?", arrayOf(key))
            val n = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return n
        }

    /** Length in metres along the track's points. */
    val length: Double
        get() = GeoMath.length(points.map { it.latLng })

    /** WKT of the track, longitude first: LINESTRING Z (empty when it has no points). */
    val wkt: String
        get() {
            val pts = points
            if (pts.isEmpty()) return ""
            // Longitude comes first, so a point at lat 27.7, lon 85.3, elevation e is written as
            // "85.3 27.7 e".
            return "LINESTRING Z (${pts.joinToString(", ") { "${it.lon} ${it.lat} ${it.elv}" }})"
        }

    /** The camera that shows the track, null without points. */
    val mapMarker: MapMarker?
        get() = MapMarker.around(points.map { it.latLng })

    /** Inserts or updates the track's row. */
    fun save() {
        val cv = ContentValues()
        cv.put("uuid", key)
        cv.put("name", name)
        // The colour is stored as decimal text, for example Color.BLUE as "-16776961", which
        // parseColor reads back through toIntOrNull.
        cv.put("color", color.toString())
        cv.put("description", label)
        val db = ProjectDb.current!!.db
        // Updates first and inserts only when no row has this uuid, so save works for both new and
        // stored tracks without a conflict clause.
        if (db.update("tracks", cv, "uuid=?", arrayOf(key)) == 0) {
            db.insertOrThrow("tracks", null, cv)
        }
    }

    /** Deletes the track and its points. */
    fun delete() {
        val db = ProjectDb.current!!.db
        db.delete("points", "fid=?", arrayOf(key))
        db.delete("tracks", "uuid=?", arrayOf(key))
    }

    /** Appends a point after the last one. */
    fun addPoint(point: FeaturePoint) {
        // The next seq is one past the highest. IFNULL turns an empty track's NULL maximum into
        // -1, so its first point gets seq 0; existing seqs 0, 1, 2 give 3.
        val cursor = ProjectDb.current!!.db.rawQuery("SELECT IFNULL(MAX(seq), -1) + 1 FROM points WHERE fid=?", arrayOf(key))
        val seq = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        val cv = ContentValues()
        // A point with an empty uuid gets a random one, so every row has a key.
        cv.put("uuid", point.uuid.ifEmpty { UUID.randomUUID().toString() })
        cv.put("fid", key)
        cv.put("seq", seq)
        cv.put("lat", point.lat)
        cv.put("lon", point.lon)
        cv.put("elv", point.elv)
        cv.put("ortho_ht", point.orthoHt)
        cv.put("time", point.time)
        cv.put("start_time", point.startTime)
        cv.put("fix_quality", point.fixQuality)
        cv.put("speed", point.speed)
        ProjectDb.current!!.db.insertOrThrow("points", null, cv)
    }

    /** Appends a point from a GNSS fix. */
    fun addPoint(pt: GeoPoint) {
        // Converts the fix with FeaturePoint.fromGeoPoint and stores it through the other
        // overload, so it gets the same seq numbering.
        addPoint(FeaturePoint.fromGeoPoint(pt, null))
    }

    override fun toString(): String = name

    companion object {

        /**
         * where is pasted into the SQL as text, so it must be a whole clause (WHERE or ORDER BY);
         * values go in args as bound parameters.
         */
        private fun select(where: String, args: Array<String>): ArrayList<MediaCounter> {
            val out = ArrayList<MediaCounter>()
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT * FROM tracks $where", args)
            if (cursor.moveToFirst()) {
                do {
                    out.add(MediaCounter(
                        cursor.getStringValue("uuid"),
                        cursor.getStringValue("name"),
                        cursor.getStringValue("description"),
                        parseColor(cursor.getStringValue("color")),
                    ))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }

        /** A colour saved as a number or as "#RRGGBB"/"#AARRGGBB"; anything else is red. */
        private fun parseColor(text: String): Int {
            // Decimal text written by save comes back unchanged, including the negative values
            // produced by an opaque alpha.
            text.toIntOrNull()?.let { return it }
            return try {
                Color.parseColor(text)
            } catch (ex: IllegalArgumentException) {
                Color.RED
            }
        }

        fun all(): List<MediaCounter> = select("ORDER BY rowid", arrayOf())

        /**
         * Returns the first row the query gives, or null when none matches; findByName does the
         * same by name.
         */
        fun find(key: String): MediaCounter? = select("WHERE uuid=?", arrayOf(key)).firstOrNull()

        fun findByName(name: String): MediaCounter? = select("WHERE name=?", arrayOf(name)).firstOrNull()

        /** Returns 0 when no project is open. */
        fun count(): Int {
            // Uses safe calls, unlike the other members, so it can run before any project is open.
            val cursor = ProjectDb.current?.db?.rawQuery("SELECT count(*) FROM tracks", null) ?: return 0
            val n = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return n
        }
    }
}
