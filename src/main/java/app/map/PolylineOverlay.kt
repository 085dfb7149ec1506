/*
 * Draws an open line of geographic points. Its companion holds the screen-space helpers that
 * PolygonOverlay reuses: path building, distance-to-segment hit testing and haloed labels. Points
 * are projected through the view on every call, so nothing is cached between frames. The shared
 * paints are restyled on each draw.
 */
package app.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import app.geo.LatLng
import np.com.softwel.nwash_wq.cad.ViewControl

/** A line on the map through points, drawn in color with a width in dp. */
class PolylineOverlay(
    val points: MutableList<LatLng>,
    var color: Int,
    var width: Float,
    tag: String,
) : MapEntity(tag) {
    var label: String = ""

    override val mapMarker: MapMarker?
        get() = MapMarker.around(points)

    override fun draw(canvas: Canvas, view: ViewControl) {
        if (points.isEmpty()) return
        val d = view.resources.displayMetrics.density
        paint.color = if (highlighted) Color.CYAN else color
        paint.strokeWidth = (if (highlighted) width + 2 else width) * d
        canvas.drawPath(path(view, points, false), paint)
        if (label.isNotEmpty()) {
            // The label is anchored at the middle vertex by index: with 5 points it is index 2,
            // and with 4 points it is also index 2, the third vertex.
            val mid = view.toScreen(points[points.size / 2])
            drawLabel(canvas, label, mid.x, mid.y, d)
        }
    }

    override fun hitTest(view: ViewControl, px: Float, py: Float, tolerance: Float): Boolean =
        nearLine(view, points, false, px, py, tolerance)

    companion object {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // Dark text is drawn over the halo paint, which strokes the same glyphs in white.
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
        }
        private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            style = Paint.Style.STROKE
        }

        /** A label centred on (x, y), dark text on a white halo. */
        internal fun drawLabel(canvas: Canvas, label: String, x: Float, y: Float, density: Float) {
            text.textSize = 12 * density
            halo.textSize = 12 * density
            // The halo is drawn first with a 3 dp stroke, so the black text painted over it stays
            // readable on any background.
            halo.strokeWidth = 3 * density
            canvas.drawText(label, x, y, halo)
            canvas.drawText(label, x, y, text)
        }

        // Projects each point and joins them in order, and close adds the segment back to the
        // first point. An empty list gives an empty path.
        internal fun path(view: ViewControl, points: List<LatLng>, close: Boolean): Path {
            val path = Path()
            points.forEachIndexed { i, ll ->
                val p = view.toScreen(ll)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            if (close) path.close()
            return path
        }

        /** True when (px, py) is within tolerance pixels of a segment of the line (or ring). */
        internal fun nearLine(view: ViewControl, points: List<LatLng>, close: Boolean, px: Float, py: Float, tolerance: Float): Boolean {
            val s = points.map { view.toScreen(it) }
            // A single point is tested as a circle of radius tolerance around it. An empty list
            // skips the loop and returns false.
            if (s.size == 1) return (s[0].x - px) * (s[0].x - px) + (s[0].y - py) * (s[0].y - py) <= tolerance * tolerance
            // A ring has as many segments as points, and the modulo below wraps the last one to
            // the first. An open line has one segment fewer.
            val n = if (close) s.size else s.size - 1
            for (i in 0 until n) {
                val a = s[i]
                val b = s[(i + 1) % s.size]
                val dx = b.x - a.x
                val dy = b.y - a.y
                val len2 = dx * dx + dy * dy
                // t is where the tap projects onto the segment, as a fraction of its length,
                // clamped to 0..1 so the nearest point stays on the segment. For example, with
                // a=(0,0), b=(10,0) and a tap at (4,3), t=40/100=0.4 and the nearest point is
                // (4,0). The squared distance is then 9, which passes a tolerance of 3. A
                // zero-length segment uses its start point.
                val t = if (len2 == 0f) 0f else (((px - a.x) * dx + (py - a.y) * dy) / len2).coerceIn(0f, 1f)
                val ex = a.x + t * dx - px
                val ey = a.y + t * dy - py
                // Comparing squared distances avoids a square root.
                if (ex * ex + ey * ey <= tolerance * tolerance) return true
            }
            return false
        }
    }
}
