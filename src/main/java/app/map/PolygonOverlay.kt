/*
 * Draws a filled, outlined ring of geographic points in screen space and answers taps on it. Path
 * building, edge hit tests and labels come from PolylineOverlay's companion helpers. The two
 * paints are shared by every polygon, so each draw sets their colour and width before painting.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.geo.LatLng
import np.com.softwel.nwash_wq.cad.ViewControl

/** A closed area on the map: an outline in strokeColor, filled with fillColor. */
class PolygonOverlay(
    val points: MutableList<LatLng>,
    var strokeColor: Int,
    var fillColor: Int,
    var width: Float,
    tag: String,
) : MapEntity(tag) {
    var label: String = ""

    override val mapMarker: MapMarker?
        get() = MapMarker.around(points)

    override fun draw(canvas: Canvas, view: ViewControl) {
        if (points.isEmpty()) return
        val d = view.resources.displayMetrics.density
        // The path is closed, so both the fill and the outline include the side from the last
        // point back to the first.
        val path = PolylineOverlay.path(view, points, true)
        fill.color = fillColor
        canvas.drawPath(path, fill)
        // When highlighted, the outline turns cyan and is 2 dp wider: a width of 3 becomes 5 dp,
        // which is 10 px at density 2.
        stroke.color = if (highlighted) Color.CYAN else strokeColor
        stroke.strokeWidth = (if (highlighted) width + 2 else width) * d
        canvas.drawPath(path, stroke)
        if (label.isNotEmpty()) {
            // The label goes at the average of the vertex screen positions, which is not the area
            // centroid.
            val s = points.map { view.toScreen(it) }
            PolylineOverlay.drawLabel(canvas, label, s.map { it.x }.average().toFloat(), s.map { it.y }.average().toFloat(), d)
        }
    }

    override fun hitTest(view: ViewControl, px: Float, py: Float, tolerance: Float): Boolean {
        // A tap near the outline counts even when it falls outside the ring.
        if (PolylineOverlay.nearLine(view, points, true, px, py, tolerance)) return true
        // even-odd rule on the screen ring
        val s = points.map { view.toScreen(it) }
        // A ray is cast to the right of the tap, and each edge it crosses flips inside, so an odd
        // count means inside. j trails i, so the edge from the last point back to the first is
        // also tested.
        var inside = false
        var j = s.size - 1
        for (i in s.indices) {
            // The strict comparison on both ends skips horizontal edges, so the division below
            // never has a zero denominator.
            if ((s[i].y > py) != (s[j].y > py) &&
                px < (s[j].x - s[i].x) * (py - s[i].y) / (s[j].y - s[i].y) + s[i].x
            ) inside = !inside
            j = i
        }
        return inside
    }

    companion object {
        /**
         * This is a single instance for all polygons, so its colour is reassigned on every draw.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
        }
    }
}
