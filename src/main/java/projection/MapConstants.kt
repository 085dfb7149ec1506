package projection

import kotlin.math.PI

/** Constants of the spherical Web Mercator projection (EPSG:3857) the map view draws in. */
object MapConstants {
    /** The WGS84 semi-major axis, the sphere radius of Web Mercator, in metres. */
    const val EARTH_RADIUS = 6378137.0

    /** Half the width of the world in Web Mercator metres: x runs from -originShift to +originShift. */
    fun originShift(): Double = PI * EARTH_RADIUS
}
