/*
 * Keeps the ground metres per pixel that update computes from zoom and latitude. On each draw,
 * scaleFor picks the largest round length whose bar fits the view's width less 2 dp margins. The
 * bar runs along the bottom with end ticks and a label formatted by UnitFormatter. Nothing is
 * drawn until update has been called.
 */
package np.com.softwel.nwash_wq.map.mapscaleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.storage.UnitFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The scale bar over the map: a bar of a round ground length (1, 2 or 5 times a power of ten)
 * that fits the view's width at the map's zoom and latitude.
 */
class MapScaleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 2 * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * density
    }
    /**
     * Stays zero until update is first called, and onDraw draws nothing while it is zero.
     */
    private var metersPerPixel = 0.0

    /** Ground metres per screen pixel at a Web Mercator zoom and latitude (256 px tiles in dp). */
    fun update(zoom: Float, latitude: Double) {
        // 6378137 m is the WGS84 equatorial radius, so 2π times it is the equator's length, shrunk
        // by cos(latitude) and spread over 256·density·2^zoom pixels. Example: zoom 0 at the
        // equator with density 1 gives about 156543 m per pixel, and each zoom step halves it.
        metersPerPixel = 2 * PI * 6378137.0 * cos(latitude * PI / 180) / (256 * density * 2.0.pow(zoom.toDouble()))
        invalidate()
    }

    /** The bar's ground length in metres and its width in pixels for at most maxPx pixels. */
    fun scaleFor(maxPx: Float): Pair<Double, Float> {
        val maxMeters = metersPerPixel * maxPx
        val power = 10.0.pow(floor(log10(maxMeters)))
        // The 1·power candidate always fits because power is floored below maxMeters. Example: 10
        // m/px and 300 px give maxMeters 3000 and power 1000; the first candidate not above 3000
        // is 2000 m, drawn 200 px wide.
        val meters = listOf(5.0, 2.0, 1.0).map { it * power }.first { it <= maxMeters }
        return Pair(meters, (meters / metersPerPixel).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (metersPerPixel <= 0 || width == 0) return
        // Leaves a 2 dp margin on each side of the bar.
        val (meters, px) = scaleFor(width - 4 * density)
        val y = height - 4 * density
        val x0 = 2 * density
        canvas.drawLine(x0, y, x0 + px, y, line)
        canvas.drawLine(x0, y, x0, y - 6 * density, line)
        canvas.drawLine(x0 + px, y, x0 + px, y - 6 * density, line)
        canvas.drawText(UnitFormatter.formatDistance(meters), x0 + 2 * density, y - 8 * density, text)
    }
}
