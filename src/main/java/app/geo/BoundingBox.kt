/*
 * Axis-aligned box with a Builder that grows the box to take in each included point.
 */
package app.geo

import kotlin.math.max
import kotlin.math.min

/**
 * A latitude/longitude box given by its south-west and north-east corners.
 */
class BoundingBox(val southWest: LatLng, val northEast: LatLng) {

    /** False for the empty box a builder gives when nothing was included. */
    val isValid: Boolean
        get() = southWest.lat <= northEast.lat && southWest.lon <= northEast.lon

    /**
     * Midpoint of the corner coordinates, e.g. SW (1, -1) and NE (3, 2) give (2, 0.5).
     */
    val center: LatLng
        get() = LatLng((southWest.lat + northEast.lat) / 2, (southWest.lon + northEast.lon) / 2)

    fun contains(point: LatLng): Boolean {
        // Both ranges are closed, so points on the edges count as inside.
        return point.lat in southWest.lat..northEast.lat && point.lon in southWest.lon..northEast.lon
    }

    class Builder {
        /**
         * Starting from infinities lets the first include set all four sides; with no include,
         * build gives south +∞ above north −∞, which isValid reports as false.
         */
        private var south = Double.POSITIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        /**
         * Returns the builder so calls can be chained. Example: including (1, 2) then (3, -1)
         * builds SW (1, -1) and NE (3, 2).
         */
        fun include(point: LatLng): Builder {
            south = min(south, point.lat)
            north = max(north, point.lat)
            west = min(west, point.lon)
            east = max(east, point.lon)
            return this
        }

        fun build(): BoundingBox {
            return BoundingBox(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
