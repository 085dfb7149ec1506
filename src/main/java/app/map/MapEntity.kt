/*
 * Base of everything the map view draws over its tiles: subclasses draw themselves, answer hit
 * tests in screen pixels and name a camera position that shows them. The tag and highlighted flag
 * are mutable and shared by all kinds.
 */
package app.map

import android.graphics.Canvas
import np.com.softwel.nwash_wq.cad.ViewControl

/**
 * Something the map view draws over the tiles and that a tap can hit. The tag says what it shows,
 * "KIND||..." (FEATURE, PHOTO, TRACK, VL, MEAS, ...).
 */
abstract class MapEntity(var tag: String) {
    /**
     * Set by callers; MarkerOverlay draws a cyan ring while it is true.
     */
    var highlighted = false

    /** The camera position that shows this entity. */
    abstract val mapMarker: MapMarker?

    abstract fun draw(canvas: Canvas, view: ViewControl)

    /** True when the screen point (px, py) lies on the entity, within tolerance pixels. */
    abstract fun hitTest(view: ViewControl, px: Float, py: Float, tolerance: Float): Boolean
}
