/*
 * Measures the list at its full content height, so every row is laid out and the list itself never
 * needs to scroll.
 */
package np.com.softwel.nwash_wq.nwash

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that is as tall as all its rows, so it can sit inside a ScrollView (the parameter
 * lists of the water-quality form).
 */
class ExpandedListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // MeasureSpec keeps the size in the low 30 bits, so shifting right by 2 gives the largest
        // size that fits; with AT_MOST the list takes the total height of its rows.
        val expanded = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expanded)
    }
}
