/*
 * Collects a marker's settings through chained setters; MarkerOverlay reads the internal fields. A
 * position must be set before building, because MarkerOverlay requires a non-null latLng.
 */
package app.map

import app.geo.LatLng
import app.model.Symbol

/** Builder of a MarkerOverlay: position, icon and whether a long press may drag it. */
class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var iconSymbol: Symbol.BitmapSymbol? = null
    internal var canDrag = false

    fun setPosition(position: LatLng): MarkerOptions {
        latLng = position
        return this
    }

    fun setIcon(icon: Symbol.BitmapSymbol): MarkerOptions {
        iconSymbol = icon
        return this
    }

    fun setDraggable(draggable: Boolean): MarkerOptions {
        canDrag = draggable
        return this
    }
}
