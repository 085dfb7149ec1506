/*
 * Works on a sphere of radius EARTH_RADIUS, so results differ slightly from ellipsoidal ones;
 * inputs are in degrees and outputs in metres, square metres or degrees.
 */
package app.geo.projection

import app.geo.LatLng
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Distances, lengths, areas and bearings on a sphere of the earth's mean radius.
 */
object GeoMath {

    const val EARTH_RADIUS = 6371008.8

    /** Great-circle (haversine) distance in metres. */
    fun distance(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form of the haversine stays accurate for very short as well as near-antipodal
        // distances.
        return 2 * EARTH_RADIUS * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Length in metres of the path through the points in order. */
    fun length(points: List<LatLng>): Double {
        var sum = 0.0
        // Sums consecutive segments; fewer than two points give 0.
        for (i in 1 until points.size) {
            sum += distance(points[i - 1], points[i])
        }
        return sum
    }

    /**
     * Area in square metres of the polygon the points enclose (closed implicitly). Fewer than three
     * points enclose nothing.
     */
    fun area(points: List<LatLng>): Double {
        if (points.size < 3) return 0.0
        var total = 0.0
        // Starting with the last point as the previous one makes the loop include the closing edge
        // back to the first point.
        var prev = points[points.size - 1]
        // Uses the tangent of half the colatitude: each edge adds the signed spherical excess of
        // the triangle it forms with the pole, and the sum over the ring is the enclosed area in
        // steradians before scaling by the squared radius.
        var prevTanLat = tan((Math.PI / 2 - Math.toRadians(prev.lat)) / 2)
        var prevLon = Math.toRadians(prev.lon)
        for (p in points) {
            val tanLat = tan((Math.PI / 2 - Math.toRadians(p.lat)) / 2)
            val lon = Math.toRadians(p.lon)
            val dLon = lon - prevLon
            val t = tanLat * prevTanLat
            total += 2 * atan2(t * sin(dLon), 1 + t * cos(dLon))
            prevTanLat = tanLat
            prevLon = lon
        }
        // abs gives clockwise and counter-clockwise rings the same positive area.
        return abs(total * EARTH_RADIUS * EARTH_RADIUS)
    }

    /** Initial bearing from a to b in degrees clockwise from north, 0 to 360. */
    fun bearing(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns −180 to 180; adding 360 and taking the remainder maps −90 to 270 and keeps
        // 90 as 90.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
