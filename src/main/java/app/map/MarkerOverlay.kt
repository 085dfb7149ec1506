/*
 * Draws one point entity and hit-tests it. Its position and icon can change after construction,
 * and draggable is fixed from the options. Both drawing and hit testing convert the position to
 * screen pixels through the view, and the two paints are shared by all markers.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.geo.LatLng
import app.model.Symbol
import np.com.softwel.nwash_wq.cad.ViewControl

/** A point on the map, drawn with its bitmap icon (or a dot when it has none). */
class MarkerOverlay(options: MarkerOptions, tag: String) : MapEntity(tag) {
    var position: LatLng = options.latLng!!
    var icon: Symbol.BitmapSymbol? = options.iconSymbol
    val draggable: Boolean = options.canDrag

    /**
     * The camera centres on the marker at zoom 18.
     */
    override val mapMarker: MapMarker
        get() = MapMarker.create(position, 18f)

    override fun draw(canvas: Canvas, view: ViewControl) {
        val p = view.toScreen(position)
        val bmp = icon?.bitmap
        val d = view.resources.displayMetrics.density
        if (bmp != null) {
            // The anchor fractions shift the bitmap so that the anchor point lands on the
            // position: with 0.5 and 0.5, a 16-pixel icon is drawn 8 pixels left of and above the
            // point.
            canvas.drawBitmap(bmp, p.x - bmp.width * icon!!.anchorX, p.y - bmp.height * icon!!.anchorY, null)
        } else {
            fill.color = Color.RED
            // Without an icon the marker is a red dot 6 density-scaled pixels in radius.
            canvas.drawCircle(p.x, p.y, 6 * d, fill)
        }
        if (highlighted) {
            ring.strokeWidth = 3 * d
            canvas.drawCircle(p.x, p.y, 14 * d, ring)
        }
    }

    override fun hitTest(view: ViewControl, px: Float, py: Float, tolerance: Float): Boolean {
        val p = view.toScreen(position)
        val bmp = icon?.bitmap
        if (bmp != null) {
            val left = p.x - bmp.width * icon!!.anchorX
            val top = p.y - bmp.height * icon!!.anchorY
            // A tap inside the icon's rectangle hits whatever the tolerance; otherwise it must lie
            // within the tolerance radius of the point itself.
            if (px >= left && px <= left + bmp.width && py >= top && py <= top + bmp.height) return true
        }
        val dx = px - p.x
        val dy = py - p.y
        return dx * dx + dy * dy <= tolerance * tolerance
    }

    companion object {
        /**
         * Shared by all markers; draw sets the fill colour on each call.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.CYAN
        }
    }
}
