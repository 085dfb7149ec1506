/*
 * Shows the editable choices of an OPTIONS attribute as one-line text rows, one per entry of the
 * public items list, and joins those entries with commas for storage, so ["Yes","No"] becomes
 * "Yes,No".
 */
package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * The choices of an OPTIONS attribute while it is edited.
 */
class OptionsListAdapter(private val context: Context, val items: ArrayList<String>) : BaseAdapter() {

    /** The choices as stored in field_choices: comma-separated. */
    fun optionsAsString(): String = items.joinToString(",")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when the list view offers one and inflates the platform's
        // one-line layout only otherwise.
        val vi = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        vi.findViewById<TextView>(android.R.id.text1).text = items[position]
        return vi
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * The position doubles as the row id.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
