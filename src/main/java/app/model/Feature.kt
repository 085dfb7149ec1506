/*
 * Represents a feature and reads or writes its data across three tables linked by the feature's
 * uuid. Nothing is cached: vertices, layer and attributes are queried again on each access, so
 * length, area and WKT follow the stored points. A feature whose uuid is still empty reports no
 * points. Its uuid is set by save(), and vertices and values are keyed by it.
 */
package app.model

import android.content.ContentValues
import antenna.GeoPoint
import app.map.MapMarker
import app.geo.projection.GeoMath
import app.project.ProjectDb
import app.storage.getIntValue
import app.storage.getStringValue
import java.util.UUID

/**
 * A feature of a layer: a row of features (id = its rowid), its vertices in points (fid = uuid)
 * and its attribute values in attribute_values (item_id = uuid).
 */
class Feature(
    var id: Int = -1,
    var layerId: String,
    var name: String,
    var remarks: String = "",
    var uuid: String = "",
) {
    /** Read from the file each time, so vertices written elsewhere (undo actions) count. */
    val points: List<FeaturePoint>
        get() = if (uuid.isEmpty()) ArrayList() else FeaturePoint.pointsOf(uuid)

    /**
     * Each access reruns the points query.
     */
    val pointCount: Int
        get() = points.size

    /**
     * The !! throws when no layer row has this id.
     */
    val layer: Layer
        get() = Layer.findById(layerId)!!

    val layerName: String
        get() = layer.name

    /**
     * Loads the layer row again on each call.
     */
    val geometryType: GeometryType
        get() = layer.geometryType

    /** The layer's fields keyed by field id, each holding this feature's value (null if unset). */
    val attributes: Map<String, Attachment>
        get() {
            // The linked map keeps the fields in the layer's order.
            val fields = LinkedHashMap<String, Attachment>()
            for (f in Attachment.forLayer(layerId)) {
                fields[f.key] = f
            }
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT field_id, value FROM attribute_values WHERE item_id=?", arrayOf(uuid))
            if (cursor.moveToFirst()) {
                do {
                    // Values for field ids that are not among the layer's fields are dropped by
                    // the safe call.
                    fields[cursor.getStringValue("field_id")]?.value = cursor.getStringValue("value")
                } while (cursor.moveToNext())
            }
            cursor.close()
            return fields
        }

    /** Length in metres along the vertices; a polygon's perimeter includes the closing side. */
    val length: Double
        get() {
            val ll = points.map { it.latLng }
            // The ring is closed only with 3 or more points: a square of 4 vertices is measured
            // over 5 entries, the last repeating the first.
            if (geometryType == GeometryType.POLYGON && ll.size > 2) {
                return GeoMath.length(ll + ll[0])
            }
            return GeoMath.length(ll)
        }

    /** Area in square metres for a polygon, 0 for other geometries. */
    val area: Double
        get() = if (geometryType == GeometryType.POLYGON) GeoMath.area(points.map { it.latLng }) else 0.0

    /** WKT of the vertices, longitude first: POINT Z, LINESTRING Z or POLYGON Z (ring closed). */
    val wkt: String
        get() {
            val pts = points
            if (pts.isEmpty()) return ""
            // Longitude comes first, as WKT orders x y, and elevation is the Z value.
            fun xyz(p: FeaturePoint) = "${p.lon} ${p.lat} ${p.elv}"
            return when (geometryType) {
                // A point layer uses only the first vertex.
                GeometryType.POINT -> "POINT Z (${xyz(pts[0])})"
                GeometryType.LINE -> "LINESTRING Z (${pts.joinToString(", ") { xyz(it) }})"
                // Adding pts[0] repeats the first vertex, which closes the ring as WKT polygons
                // require.
                GeometryType.POLYGON -> "POLYGON Z ((${(pts + pts[0]).joinToString(", ") { xyz(it) }}))"
            }
        }

    /** The camera that shows the feature, null without points. */
    val mapMarker: MapMarker?
        get() = MapMarker.around(points.map { it.latLng })

    /** Distance in metres along the feature from its first vertex to the vertex with this seq. */
    fun chainage(seq: Int): Double {
        // Vertices are chosen by seq value, not by list index, so gaps left by removePoint still
        // work. For seqs 0,1,2,3 and seq 2, it measures 0 to 1 to 2.
        return GeoMath.length(points.filter { it.seq <= seq }.map { it.latLng })
    }

    /** Inserts or updates the feature's row; a new feature gets a uuid and its rowid as id. */
    fun save() {
        // A new feature gets its uuid here, before the row is written.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()
        }
        val cv = ContentValues()
        cv.put("uuid", uuid)
        cv.put("layer_id", layerId)
        cv.put("name", name)
        cv.put("remarks", remarks)
        val db = ProjectDb.current!!.db
        // Tries an update by uuid first. When no row changes, it inserts and takes the returned
        // rowid as id, and insertOrThrow throws instead of returning -1.
        if (db.update("features", cv, "uuid=?", arrayOf(uuid)) == 0) {
            id = db.insertOrThrow("features", null, cv).toInt()
        }
    }

    /** Deletes the feature, its points and its attribute values. */
    fun delete() {
        val db = ProjectDb.current!!.db
        // Values, vertices and the row are removed together or not at all.
        db.beginTransaction()
        try {
            db.delete("attribute_values", "item_id=?", arrayOf(uuid))
            db.delete("points", "fid=?", arrayOf(uuid))
            db.delete("features", "uuid=?", arrayOf(uuid))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Appends a vertex (seq after the last one). */
    fun addPoint(point: FeaturePoint) {
        // The next seq is one past the highest existing seq, or 0 for a feature with no points.
        point.insert(uuid, (points.maxOfOrNull { it.seq } ?: -1) + 1)
    }

    /** Appends a vertex recorded from a GNSS fix. */
    fun addPoint(pt: GeoPoint, additionalData: AdditionalData?) {
        addPoint(FeaturePoint.fromGeoPoint(pt, additionalData))
    }

    /** Deletes the feature's attribute values. */
    fun clearAttributes() {
        ProjectDb.current!!.db.delete("attribute_values", "item_id=?", arrayOf(uuid))
    }

    /** Removes the vertex with this seq. */
    fun removePoint(seq: Int) {
        // The remaining vertices keep their seq, which leaves a gap.
        ProjectDb.current!!.db.delete("points", "fid=? AND seq=?", arrayOf(uuid, seq.toString()))
    }

    override fun toString(): String = name

    companion object {

        internal fun select(where: String, args: Array<String>): ArrayList<Feature> {
            val out = ArrayList<Feature>()
            // rowid is selected by name so the cursor has a column called rowid to read.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT rowid, * FROM features $where", args)
            if (cursor.moveToFirst()) {
                do {
                    out.add(Feature(
                        cursor.getIntValue("rowid"),
                        cursor.getStringValue("layer_id"),
                        cursor.getStringValue("name"),
                        cursor.getStringValue("remarks"),
                        cursor.getStringValue("uuid"),
                    ))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return out
        }

        fun findById(uuid: String): Feature? = select("WHERE uuid=?", arrayOf(uuid)).firstOrNull()

        fun all(): List<Feature> = select("ORDER BY rowid", arrayOf())

        /** The id the next saved feature will get. */
        fun nextId(): Int {
            // With no rows, MAX is NULL and IFNULL makes the result 0 + 1 = 1. With a highest
            // rowid of 7, it returns 8.
            val cursor = ProjectDb.current!!.db.rawQuery("SELECT IFNULL(MAX(rowid), 0) + 1 FROM features", null)
            val n = if (cursor.moveToFirst()) cursor.getInt(0) else 1
            cursor.close()
            return n
        }
    }
}
