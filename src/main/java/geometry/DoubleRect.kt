/*
 * Holds the four edges as given, never sorting or checking them, and returns each through a getter
 * named after its screen side.
 */
package geometry

/**
 * A rectangle in double precision, given by its west/left, south/bottom, east/right and
 * north/top edges. In map units north is the larger y; after a transform to screen pixels the
 * "top" edge holds the smaller y.
 */
class DoubleRect(private val west: Double, private val south: Double, private val east: Double, private val north: Double) {
    fun left(): Double = west
    fun bottom(): Double = south
    fun right(): Double = east
    fun top(): Double = north
}
