/*
 * Converts between WGS84 latitude/longitude and UTM coordinates for a fixed zone, using series
 * expansions of the transverse Mercator projection in both directions. project always uses this
 * instance's zone, even for a point outside it, and the instance toLatLng likewise ignores the
 * zone stored in the point. Only the companion toLatLng picks the projection from the point's own
 * zone.
 */
package app.geo.projection

import app.geo.LatLng
import app.geo.UtmPoint
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Transverse Mercator on the WGS84 ellipsoid for one UTM zone (scale 0.9996, false easting
 * 500 km, false northing 10000 km south of the equator).
 */
class UtmProjection(val zone: Int) {

    /**
     * Zone 1 is centred on −177° and each zone is 6° wide; zone 45 gives 45 × 6 − 183 = 87°.
     */
    private val centralMeridian = Math.toRadians(zone * 6.0 - 183.0)

    fun project(point: LatLng): UtmPoint {
        val lat = Math.toRadians(point.lat)
        val n = A / sqrt(1 - E2 * sin(lat).pow(2))
        val t = tan(lat).pow(2)
        val c = EP2 * cos(lat).pow(2)
        // a is the longitude offset from the central meridian scaled by cos(lat); the easting and
        // northing series are powers of it.
        val a = cos(lat) * (Math.toRadians(point.lon) - centralMeridian)
        val m = meridianArc(lat)
        val easting = K0 * n * (a + (1 - t + c) * a.pow(3) / 6 +
                (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a.pow(5) / 120) + 500000.0
        var northing = K0 * (m + n * tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
                (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a.pow(6) / 720))
        // The hemisphere follows the latitude's sign, so the equator counts as north.
        val north = point.lat >= 0
        if (!north) northing += 10000000.0
        return UtmPoint(easting, northing, zone, north)
    }

    fun toLatLng(point: UtmPoint): LatLng {
        val x = point.easting - 500000.0
        // Removes the false northing again for southern points before inverting.
        val y = if (point.isNorth) point.northing else point.northing - 10000000.0
        val m = y / K0
        // mu is the rectifying latitude; phi1, the footpoint latitude whose meridian arc equals
        // the scaled northing, is found from it by the series below.
        val mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256))
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
                (151 * e1.pow(3) / 96) * sin(6 * mu) + (1097 * e1.pow(4) / 512) * sin(8 * mu)
        val n1 = A / sqrt(1 - E2 * sin(phi1).pow(2))
        val t1 = tan(phi1).pow(2)
        val c1 = EP2 * cos(phi1).pow(2)
        val r1 = A * (1 - E2) / (1 - E2 * sin(phi1).pow(2)).pow(1.5)
        val d = x / (n1 * K0)
        val lat = phi1 - (n1 * tan(phi1) / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d.pow(4) / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d.pow(6) / 720)
        val lon = centralMeridian + (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1)
        // Results are in degrees, and the longitude is not wrapped into −180..180.
        return LatLng(Math.toDegrees(lat), Math.toDegrees(lon))
    }

    private fun meridianArc(lat: Double): Double {
        // Meridian arc length in metres on the ellipsoid from the equator to lat, the unscaled
        // northing of a point on the central meridian.
        return A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256) * lat -
                (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2.pow(3) / 1024) * sin(2 * lat) +
                (15 * E2 * E2 / 256 + 45 * E2.pow(3) / 1024) * sin(4 * lat) -
                (35 * E2.pow(3) / 3072) * sin(6 * lat))
    }

    companion object {
        private const val A = 6378137.0
        /**
         * F is the flattening; E2 = F(2 − F) is the first eccentricity squared and EP2 = E2 / (1 −
         * E2) the second.
         */
        private const val F = 1 / 298.257223563
        private const val E2 = F * (2 - F)
        private const val EP2 = E2 / (1 - E2)
        private const val K0 = 0.9996

        /** The zone (1 to 60) of a longitude; 180 falls in zone 60. */
        fun zoneOf(lon: Double): Int {
            // Example: longitude 85.3 gives floor(265.3 / 6) + 1 = 45; 180 gives 61, clamped to
            // 60, and anything below −180 clamps to 1.
            val z = floor((lon + 180.0) / 6.0).toInt() + 1
            return z.coerceIn(1, 60)
        }

        fun forZone(zone: Int): UtmProjection = UtmProjection(zone)

        /** The inverse for a point that carries its own zone. */
        fun toLatLng(point: UtmPoint): LatLng = UtmProjection(point.zone).toLatLng(point)
    }
}
