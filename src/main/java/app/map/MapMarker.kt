/*
 * Holds a camera target for the map; the private constructor leaves create for a center and zoom
 * and fromBounds for a padded box.
 */
package app.map

import app.geo.BoundingBox
import app.geo.LatLng

/**
 * A camera position: either a box to fit (bounds, with padding in pixels) or a center and zoom.
 */
class MapMarker private constructor(
    val bounds: BoundingBox?,
    val padding: Int,
    val center: LatLng,
    val zoom: Float,
) {
    companion object {
        fun create(center: LatLng, zoom: Float): MapMarker = MapMarker(null, 0, center, zoom)

        fun fromBounds(bounds: BoundingBox, padding: Int): MapMarker =
            MapMarker(bounds, padding, bounds.center, 0f)

        /** The camera that shows all the points: their box, or the single point at zoom 18. */
        internal fun around(points: List<LatLng>): MapMarker? {
            if (points.isEmpty()) return null
            val builder = BoundingBox.builder()
            for (p in points) builder.include(p)
            val box = builder.build()
            // An invalid box falls back to the first point at zoom 18; a valid one is fitted with
            // 30 pixels of padding.
            return if (box.isValid) fromBounds(box, 30) else create(points[0], 18f)
        }
    }
}
