/*
 * Holds easting and northing together with the zone and hemisphere.
 */
package app.geo

import kotlin.math.hypot

/**
 * A UTM position in metres. A difference of two points (minus) is a vector in the same zone,
 * whose length is the planar distance between them.
 */
data class UtmPoint(val easting: Double, val northing: Double, val zone: Int = 0, val isNorth: Boolean = true) {

    /**
     * Euclidean length of the pair, e.g. a difference of 300 m east and 400 m north gives 500 m.
     */
    val length: Double
        get() = hypot(easting, northing)

    operator fun minus(other: UtmPoint): UtmPoint {
        // The result keeps this point's zone and hemisphere; the other point's are not checked.
        return UtmPoint(easting - other.easting, northing - other.northing, zone, isNorth)
    }
}
