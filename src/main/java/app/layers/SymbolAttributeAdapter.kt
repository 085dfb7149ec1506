/*
 * Lists SymbolItem rows for one geometry type. Each row shows a label and a preview of its symbol,
 * with buttons to pick a new symbol, edit the label or delete the row. The caller fills the public
 * items list. The style picker and the label dialog write straight into that list and update the
 * row's views in place. Deletion is not done here: it is passed by position to the DeleteListener
 * set through setDeleteListener.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import dialogs.SymbolDialogs
import np.com.softwel.nwash_wq.R
import app.model.GeometryType
import app.model.Symbol

class SymbolAttributeAdapter(private val context: Context, val geomType: GeometryType) :
    BaseAdapter() {
    val items: ArrayList<SymbolItem> = ArrayList()
    /**
     * The row at this index gets the selected background; nothing in this class moves it off 0.
     */
    private var selectedPosition = 0
    private var deleteListener: DeleteListener? = null

    companion object {
        /**
         * Held in the companion object, so all instances share one inflater and each new adapter's
         * init replaces it.
         */
        private var inflater: LayoutInflater? = null
    }

    init {
        inflater =
            context.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun setDeleteListener(l: DeleteListener) {
        deleteListener = l
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused, but its click listeners are set again below so that they
        // capture this call's position.
        var view = convertView ?: inflater!!.inflate(R.layout.row_item_shp_style, null, false)

        val container: TableLayout = view.findViewById(R.id.container)
        val txtValue: TextView = view.findViewById(R.id.txtValue)
        val btnSetStyle: ImageButton = view.findViewById(R.id.btnSetStyle)
        val btnEdit: ImageButton = view.findViewById(R.id.btnEdit)
        val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)

        txtValue.text = items[position].label
        btnSetStyle.setImageBitmap(items[position].renderBitmap())

        btnSetStyle.setOnClickListener {
            // Needs context to be an AppCompatActivity, or this cast throws.
            val manager = (context as AppCompatActivity).supportFragmentManager
            // The picker opens on the row's current symbol, and a null result falls back to
            // Symbol.defaultSymbol().
            SymbolDialogs.showSymbolPicker(manager, geomType, items[position].symbol, object : SymbolDialogs.SymbolListener {
                override fun onSymbolSelected(symbol: Symbol?) {
                    items[position].symbol = symbol ?: Symbol.defaultSymbol()
                    // Only this button's image is refreshed, not the whole list.
                    btnSetStyle.setImageBitmap(items[position].symbol.toBitmap(geomType))
                }
            })
        }

        btnEdit.setOnClickListener {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
            alertDialog.setTitle("Attribute Value")

            val input = EditText(context)
            input.setText(items[position].label)
            alertDialog.setView(input)

            // OK writes the typed text to both the item and the row's TextView; Cancel leaves the
            // label unchanged.
            alertDialog.setPositiveButton("OK") { dialog, which ->
                items[position].label = input.text.toString()
                txtValue.text = items[position].label
            }
            alertDialog.setNegativeButton("Cancel") { dialog, which ->
                dialog.cancel()
            }
            alertDialog.show()
        }

        btnDelete.setOnClickListener {
            // With no listener set, the delete button does nothing.
            if (deleteListener != null) deleteListener!!.onDelete(position)
        }

        // Both branches set the background so that a recycled row does not keep another row's
        // highlight.
        if (position == selectedPosition) {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            container.setBackgroundColor(Color.TRANSPARENT)
        }

        return view
    }

    override fun getCount(): Int {
        return items.size

    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface DeleteListener {
        fun onDelete(index: Int)
    }

}
