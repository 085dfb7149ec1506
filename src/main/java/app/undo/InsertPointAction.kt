/*
 * Adds a drawn vertex to a feature as an undoable step. execute creates the point with
 * FeatureEdits.drawnPoint, finds the nearest side with distanceToSide, frees a seq for it by
 * shifting, inserts it and refreshes the feature. undo uses the pointUuid and seq that execute
 * saved, so it must follow execute.
 */
package app.undo

import app.geo.LatLng
import app.model.Feature
import app.model.GeometryType
import kotlin.math.cos

/**
 * Inserts a vertex at pt into the side of a line or polygon feature nearest to it (a polygon's
 * closing side counts too); with fewer than two vertices it is appended. The vertices after it move
 * up one seq. Undo removes it and moves them back.
 */
class InsertPointAction(
    private val featureUuid: String,
    private val pt: LatLng,
    private val snapId: String,
) : UndoAction {
    private var pointUuid = ""
    /**
     * Stays -1 when the point was appended, which tells undo there is no seq gap to close.
     */
    private var seq = -1

    override fun execute() {
        val feature = Feature.findById(featureUuid) ?: return
        val points = feature.points
        val point = FeatureEdits.drawnPoint(featureUuid, pt, snapId)
        pointUuid = point.uuid
        if (points.size < 2) {
            feature.addPoint(point)
            seq = -1
        } else {
            // Four polygon vertices give four sides, and the modulo below joins points[3] to
            // points[0]; an open line of four vertices has three sides.
            val sides = if (feature.geometryType == GeometryType.POLYGON) points.size else points.size - 1
            var best = 0
            var bestDistance = Double.MAX_VALUE
            for (i in 0 until sides) {
                val d = distanceToSide(pt, points[i].latLng, points[(i + 1) % points.size].latLng)
                if (d < bestDistance) {
                    bestDistance = d
                    best = i
                }
            }
            // If the nearest side starts at a vertex with seq 5, the new point gets seq 6.
            seq = points[best].seq + 1
            FeatureEdits.shiftSeq(featureUuid, seq, 1)
            point.seq = seq
            point.insert()
        }
        FeatureEdits.refresh(featureUuid)
    }

    override fun undo() {
        FeatureEdits.deletePoint(pointUuid)
        if (seq >= 0) FeatureEdits.shiftSeq(featureUuid, seq + 1, -1)
        FeatureEdits.refresh(featureUuid)
    }

    /** Squared distance from p to the side a-b, in degrees of latitude (longitude scaled to it). */
    private fun distanceToSide(p: LatLng, a: LatLng, b: LatLng): Double {
        val k = cos(Math.toRadians(p.lat))
        val ax = (a.lon - p.lon) * k
        val ay = a.lat - p.lat
        val bx = (b.lon - p.lon) * k
        val by = b.lat - p.lat
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // The projection is clamped, so past either end the distance is measured to the endpoint,
        // and a zero-length side is measured to a. At the equator, p (0,0), a (lon -1, lat 1) and
        // b (lon 1, lat 1) give t 0.5 and a result of 1.
        val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
        val x = ax + t * dx
        val y = ay + t * dy
        return x * x + y * y
    }
}
