/*
 * Holds the colour as an HSV triple plus a separate alpha. onDraw renders the square and bar from
 * it and onTouchEvent writes into it, so getColor always reflects the last touch. The top 80% of
 * the height is the square, then a 5% gap, then the 15% hue bar.
 */
package np.com.softwel.nwash_wq.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Colour chooser: a saturation/value square for the current hue above a hue bar. Touching either
 * picks the colour; the alpha of the colour given to setColor is kept.
 */
class ColorPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Hue in degrees from 0 to 360, saturation and value from 0 to 1; it starts as fully
     * saturated, bright red.
     */
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private var alphaValue = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.BLACK
    }
    private val barHeight: Float
        get() = height * 0.15f
    private val gap: Float
        get() = height * 0.05f
    private val squareBottom: Float
        get() = height - barHeight - gap

    /**
     * HSV carries no alpha, so the alpha saved by setColor is put back here.
     */
    fun getColor(): Int = Color.HSVToColor(alphaValue, hsv)

    fun setColor(color: Int) {
        alphaValue = Color.alpha(color)
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val sat = LinearGradient(0f, 0f, w, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        // Multiplying the vertical white-to-black ramp by the horizontal white-to-hue ramp gives
        // white at top left, the pure hue at top right and black along the bottom.
        val value = LinearGradient(0f, 0f, 0f, squareBottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        paint.shader = ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY)
        canvas.drawRect(0f, 0f, w, squareBottom, paint)
        // Seven stops at 0, 60 and so on up to 360 degrees; the last wraps to red, so the bar
        // starts and ends on red.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        hues[6] = Color.RED
        paint.shader = LinearGradient(0f, 0f, w, 0f, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, height - barHeight, w, height.toFloat(), paint)
        paint.shader = null
        // Saturation runs left to right and value top to bottom, the same mapping onTouchEvent
        // uses to read a touch.
        canvas.drawCircle(hsv[1] * w, (1f - hsv[2]) * squareBottom, 10f, marker)
        val x = hsv[0] / 360f * w
        canvas.drawRect(x - 3f, height - barHeight, x + 3f, height.toFloat(), marker)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = (event.x / width).coerceIn(0f, 1f)
        // The boundary sits in the middle of the gap, so a touch in its lower half already sets
        // the hue.
        if (event.y >= height - barHeight - gap / 2) {
            hsv[0] = x * 360f
        } else {
            hsv[1] = x
            // A touch in the upper half of the gap lies below the square, clamps to 1 and so sets
            // value 0.
            hsv[2] = 1f - (event.y / squareBottom).coerceIn(0f, 1f)
        }
        invalidate()
        // Returning true keeps the gesture's move events coming, so dragging updates the colour
        // continuously.
        return true
    }
}
