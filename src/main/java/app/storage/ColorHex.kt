/*
 * Colour formatting and alpha replacement on packed ARGB ints, done through
 * android.graphics.Color.
 */
package app.storage

import android.graphics.Color

/**
 * Colour helpers: hex text of a colour and a colour with another alpha.
 */
object ColorHex {

    /** "#AARRGGBB" in upper case. */
    fun format(color: Int): String = String.format("#%08X", color)

    /** The colour with its alpha replaced (0 to 255). */
    fun withAlpha(color: Int, alpha: Int): Int {
        // Alpha is clamped, so 300 gives 255 and -5 gives 0; the RGB channels are kept.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }
}
