/*
 * Shows point-symbol choices, each a label and drawable, and highlights one selected row. The
 * caller sets the selection as an index, and getView colours that row's container, while
 * getSelectedItem returns the entry at that index. Changing the index does not redraw the list by
 * itself.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import np.com.softwel.nwash_wq.R

public class PointStyleAdapter(private val context: Context, private val data: ArrayList<PointStyleRowItem>) : BaseAdapter() {

    companion object {
        private var inflater: LayoutInflater? = null
    }

    /**
     * Starts at 0, so getSelectedItem on an empty list throws IndexOutOfBoundsException.
     */
    private var selectedIndex = 0

    fun setSelectedIndex(i: Int) {
        selectedIndex = i
    }

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Rows are recycled through convertView, so both background branches below are needed;
        // without the transparent branch, a reused row would keep an old highlight.
        val vi = convertView ?: inflater!!.inflate(R.layout.row_item_point, null, false)

        val container = vi.findViewById<RelativeLayout>(R.id.container)
        val lblLabel = vi.findViewById<TextView>(R.id.Label)
        val img = vi.findViewById<ImageView>(R.id.img)

        lblLabel.text = data[position].label
        img.setImageDrawable(data[position].drawable)
        if (position == selectedIndex) {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            container.setBackgroundColor(Color.TRANSPARENT)
        }
        return vi
    }


    fun getSelectedItem(): PointStyleRowItem {
        return data[selectedIndex]
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
