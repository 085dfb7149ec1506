/*
 * Shows one two-line list row per attribute field, the name on top and the type name below, and
 * reports the field's key when a row is tapped. The adapter works on its own copy of the list it
 * was given, so later changes to the caller's list do not reach the rows; items is the list to
 * edit, followed by notifyDataSetChanged.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.model.Attachment

/**
 * The attribute fields of a feature layer (name and type) in the layer settings. Tapping a field
 * hands its key to the field-selected callback.
 */
class FieldListAdapter(private val context: Context, attachments: List<Attachment>) : BaseAdapter() {

    val items: MutableList<Attachment> = ArrayList(attachments)
    /**
     * Defaults to a no-op, so taps before setOnFieldSelected is called are ignored.
     */
    private var onFieldSelected: (String) -> Unit = {}

    fun setOnFieldSelected(l: (String) -> Unit) {
        onFieldSelected = l
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vi = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val item = items[position]
        vi.findViewById<TextView>(android.R.id.text1).text = item.name
        vi.findViewById<TextView>(android.R.id.text2).text = item.type.typeName()
        // The click listener is set again on every bind, so a recycled row reports the key of the
        // field it now shows rather than the one it was first built for.
        vi.setOnClickListener { onFieldSelected(item.key) }
        return vi
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()
}
