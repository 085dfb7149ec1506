/*
 * Describes a feature layer's style and renders it as a 48-pixel preview icon with Android's
 * Canvas. toBitmap picks the drawing by geometry type. Points use the shape, or the custom PNG
 * when it decodes. Lines use a zigzag stroke, and polygons a filled, outlined square.
 */
package app.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

/**
 * How a feature layer is drawn: the point shape (or a custom PNG image), the line colour, the fill
 * colour and the line width. Stored in feature_layers (point_symbol, color, fill_color,
 * line_width, png_symbol).
 */
class Symbol(
    var shape: IconShape = IconShape.getDefault(),
    var lineColor: Int = Color.BLUE,
    var fillColor: Int = Color.argb(80, 0, 0, 255),
    var width: Float = 3f,
    var customImage: ByteArray? = null,
) {

    /** A bitmap with its anchor, as a map marker icon. */
    class BitmapSymbol(val anchorX: Float, val anchorY: Float, val bitmap: Bitmap?)

    /**
     * Draws the symbol as a square icon: the shape for points (or the custom image), a zigzag
     * for lines and a filled square for polygons.
     */
    fun toBitmap(geometryType: GeometryType): Bitmap {
        val size = 48
        val image = customImage
        /**
         * The custom image is used only for points and is returned at its own size; if decoding
         * gives null, the shape is drawn instead.
         */
        if (geometryType == GeometryType.POINT && image != null) {
            val decoded = BitmapFactory.decodeByteArray(image, 0, image.size)
            if (decoded != null) return decoded
        }
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = lineColor
            // Widths below 1 are raised to 1 so the outline stays visible.
            strokeWidth = width.coerceAtLeast(1f)
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            // Point shapes are filled with the line colour; fillColor is used only for polygons.
            color = if (geometryType == GeometryType.POINT) lineColor else fillColor
        }
        /**
         * A 6-pixel margin keeps shapes between 6 and 42 inside the 48-pixel icon; circles get a
         * radius of 24 - 6 = 18.
         */
        val m = 6f
        val s = size.toFloat()
        when (geometryType) {
            GeometryType.POINT -> when (shape) {
                IconShape.TRIANGLE -> {
                    val p = Path()
                    p.moveTo(s / 2, m)
                    p.lineTo(s - m, s - m)
                    p.lineTo(m, s - m)
                    p.close()
                    canvas.drawPath(p, fill)
                }
                IconShape.SQUARE -> canvas.drawRect(m, m, s - m, s - m, fill)
                IconShape.CIRCLE -> canvas.drawCircle(s / 2, s / 2, s / 2 - m, stroke)
                IconShape.FILLED_CIRCLE -> canvas.drawCircle(s / 2, s / 2, s / 2 - m, fill)
            }
            GeometryType.LINE -> {
                val p = Path()
                // The zigzag runs through (6,42), (16,6), (32,42) and (42,6).
                p.moveTo(m, s - m)
                p.lineTo(s / 3, m)
                p.lineTo(2 * s / 3, s - m)
                p.lineTo(s - m, m)
                canvas.drawPath(p, stroke)
            }
            GeometryType.POLYGON -> {
                // Fill comes first and stroke second, so the outline lies on top of the fill.
                canvas.drawRect(m, m, s - m, s - m, fill)
                canvas.drawRect(m, m, s - m, s - m, stroke)
            }
        }
        return bmp
    }

    companion object {
        /**
         * Returns a new instance on each call: blue line, blue fill at alpha 80, width 3.
         */
        fun defaultSymbol(): Symbol = Symbol()
    }
}
