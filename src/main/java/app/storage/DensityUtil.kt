/*
 * Converts density-independent sizes to pixels using the display metrics of App.AppContext.
 */
package app.storage

import android.util.TypedValue
import np.com.softwel.nwash_wq.App

object DensityUtil {
    /**
     * Truncates rather than rounds: 10dp at density 2.625 is 26.25px, returned as 26.
     */
    fun dpToPx(dp: Float): Int {
        val displayMetrics = App.AppContext.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()
    }
    fun dpToPx(dp: Int): Int {
        val displayMetrics = App.AppContext.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
    }
    fun getDensity():Float{
        return App.AppContext.resources.displayMetrics.density;
    }
    /**
     * Scale relative to 320 dpi: 480 dpi gives 1.5, 160 dpi gives 0.5.
     */
    fun getDensityScale():Float {
        return App.AppContext.resources.displayMetrics.densityDpi.toFloat() / 320;
    }
}
