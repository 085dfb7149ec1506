/*
 * Lists each table of a GeoPackage layer as a row with a visibility checkbox and a symbol preview
 * button. The init block copies each table's name, style symbol, visibility and geometry type into
 * items, and getView binds a freshly inflated row from that copy. Checkbox changes are written
 * only to the row item's visible flag, not back to the layer. The symbol button opens a style
 * dialog; when it is dismissed, the symbol is reread from the layer and the preview bitmap is
 * redrawn.
 */
package app.layers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.storage.ViewIds
import app.model.GeometryType
import app.model.Symbol
import dialogs.SymbolStyleDialog
import app.geopackage.GeoPackageLayer
import np.com.softwel.nwash_wq.R

class GpkgLayerAdapter(private val context: Context, val layer: GeoPackageLayer) :
    BaseAdapter() {

    // Ignores checkbox callbacks fired while a row is being bound
    private var suppressChecks: Boolean = true

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance, and each constructor
         * overwrites it with an inflater from its own context. getView dereferences it with !!, so
         * init must run before any row is bound.
         */
        private var inflater: LayoutInflater? = null


        /**
         * The context must be an AppCompatActivity or the cast throws. On dismissal the symbol is
         * read back from the layer rather than from the dialog. Both the row item and the button
         * in vi are updated, so the current row and any later rebinding show the new preview.
         */
        private fun showSymbolDialog(adapter: GpkgLayerAdapter,rowItem: GpkgTableRowItem, vi: View, it: View?) {
            val context = adapter.context as AppCompatActivity
            val fm = context.supportFragmentManager

            SymbolStyleDialog.create(adapter.layer,rowItem.name, dismissed = {

                rowItem.symbol = adapter.layer.getTable(rowItem.name).style.symbol
                rowItem.bitmap = rowItem.symbol.toBitmap(rowItem.geometryType)
                vi.findViewById<ImageButton>(ViewIds.btnSymbol).setImageBitmap(rowItem.bitmap)
            }).show(fm, "")

        }

        private fun onVisibilityChanged(
            adapter: GpkgLayerAdapter,
            rowItem: GpkgTableRowItem,
            it: CompoundButton?,
            isChecked: Boolean
        ) {
            // Drops callbacks that fire while getView is binding a row, so only user clicks count.
            if (adapter.suppressChecks) return
            // Only the in-memory row item changes; layer.visibleTables is left as it was, so
            // whoever applies visibility must read items.
            rowItem.visible = isChecked

        }
    }


    /**
     * Follows the order of layer.tables, and a list position indexes straight into it.
     */
    val items = ArrayList<GpkgTableRowItem>()

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        for (name in layer.tables) {
            items.add(
                GpkgTableRowItem(
                    name,
                    layer.getTable(name).style.symbol,
                    layer.visibleTables.contains(name),
                    layer.geometryTypeOf(name)
                )
            )
        }

    }

    @SuppressLint("InflateParams", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        suppressChecks = true
        // convertView is ignored and a new row is inflated on every call, so a listener from an
        // earlier binding never stays attached to a reused view.
        val vi = inflater!!.inflate(R.layout.row_item_gpkg_style, null, false)

        val rowItem = items[position]
        vi.findViewById<CheckBox>(ViewIds.chkTable)?.text = rowItem.name
        Log.e("LAYERS", layer.visibleTables.joinToString())
        // The state is set before the listener is attached below, so this call cannot reach
        // onVisibilityChanged.
        vi.findViewById<CheckBox>(ViewIds.chkTable).isChecked = rowItem.visible
        vi.findViewById<ImageButton>(ViewIds.btnSymbol).setImageBitmap(rowItem.bitmap)
        vi.findViewById<ImageButton>(ViewIds.btnSymbol).setOnClickListener {
            showSymbolDialog(this, rowItem, vi, it)
        }

        vi.findViewById<CheckBox>(ViewIds.chkTable)
            .setOnCheckedChangeListener { it, isChecked ->
                onVisibilityChanged(
                    this,
                    rowItem,
                    it,
                    isChecked
                )
            }




        // Checkbox changes after binding are treated as user input from here on.
        suppressChecks = false
        return vi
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

    /**
     * bitmap is declared in the body, so it is left out of equals, hashCode and copy. It is
     * computed once from the initial symbol and must be regenerated by hand whenever symbol is
     * reassigned.
     */
    data class GpkgTableRowItem(
        val name: String,
        var symbol: Symbol,
        var visible: Boolean,
        val geometryType: GeometryType
    ) {
        var bitmap: Bitmap = symbol.toBitmap(geometryType)

    }

}
