package app.layers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import geo.Layer
import np.com.softwel.nwash_wq.R

class LayerListAdapter2(private val context: Context, val layers: List<Layer>) : BaseAdapter() {

    companion object {
        /**
         * Shared by all instances, and each construction replaces it. Calling getView before any
         * adapter has been constructed throws UninitializedPropertyAccessException.
         */
        lateinit var inflater: LayoutInflater
    }


    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are reused. The label and image are both set below, so nothing from the
        // previous layer remains.
        val vi = convertView ?: inflater.inflate(R.layout.row_item_rec_layer, null, false)

        val lblLabel = vi.findViewById<TextView>(R.id.Label)
        val img = vi.findViewById<ImageView>(R.id.img)

        lblLabel.text = layers[position].name
        // The bitmap is rebuilt from the symbol on every bind rather than cached.
        img.setImageBitmap(layers[position].symbol.getBitmap(layers[position].geometryType))
        return vi
    }

    override fun getCount(): Int {
        return layers.size
    }

    override fun getItem(position: Int): Any {
        return layers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
