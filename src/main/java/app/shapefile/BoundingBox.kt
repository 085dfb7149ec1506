/*
 * Tracks the extent of the points written to a shapefile: include widens each range, isEmpty tells
 * whether any point arrived, and reset zeroes everything.
 */
package app.shapefile

import app.storage.LatLngHeight

/**
 * The x (longitude), y (latitude) and z (elevation) range of the points written to a shapefile.
 */
class BoundingBox {
    /**
     * Starting at opposite extremes lets the first include set both ends of each range.
     */
    var minX = Double.MAX_VALUE
    var minY = Double.MAX_VALUE
    var maxX = -Double.MAX_VALUE
    var maxY = -Double.MAX_VALUE
    var minZ = Double.MAX_VALUE
    var maxZ = -Double.MAX_VALUE

    fun include(point: LatLngHeight) {
        minX = minOf(minX, point.longitude)
        maxX = maxOf(maxX, point.longitude)
        minY = minOf(minY, point.latitude)
        maxY = maxOf(maxY, point.latitude)
        minZ = minOf(minZ, point.elevation)
        maxZ = maxOf(maxZ, point.elevation)
    }

    fun isEmpty(): Boolean = minX > maxX

    /** An empty box is written as all zeros. */
    fun reset() {
        minX = 0.0
        minY = 0.0
        maxX = 0.0
        maxY = 0.0
        minZ = 0.0
        maxZ = 0.0
    }
}
