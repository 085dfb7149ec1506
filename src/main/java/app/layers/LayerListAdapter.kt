/*
 * Lays out layers as list rows in two modes. Built with only a context and a list, it shows simple
 * label-and-symbol rows; built with a fragment, it shows sidebar rows whose controls change
 * visibility, order, settings or deletion. Each such action saves the layer and updates the map
 * from AppUtils.getMapLayer. Where the list changes, layers is replaced with a new list and
 * notifyDataSetChanged follows. Layer and MapLayer items take separate branches throughout.
 */
package app.layers

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.geopackage.GeoPackageLayer
import app.maplayer.MapLayer
import app.model.Layer
import app.model.LayerItem
import app.model.Symbol
import app.project.ProjectDb
import app.storage.AppUtils
import app.vector.VectorLayer
import app.wms.WmsLayer
import dialogs.LayerSelectDialog
import dialogs.LayerSettingsDialog
import dialogs.SymbolDialogs
import dialogs.SymbolStyleDialog
import dialogs.TileLayerDialogFragment
import dialogs.WmsLayerDialog
import np.com.softwel.nwash_wq.R
import shapefile.ShapefileLayer
import shapefile.StyleProvider

/**
 * layers is replaced as a whole by setLayers, move and delete, never changed in place.
 */
class LayerListAdapter(private val context: Context, private var layers: List<LayerItem>) : BaseAdapter() {

    companion object {
        /**
         * Shared by all instances, and each construction replaces it. Calling getView before any
         * adapter has been constructed throws UninitializedPropertyAccessException.
         */
        lateinit var inflater: LayoutInflater
    }


    init {
        // Each new adapter overwrites the shared inflater with one from its own context.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // In sidebar mode convertView is ignored and a fresh row is built on every bind.
        fragment?.let { return sidebarRow(it, position) }
        // Recycled rows are reused. The label and image are both set below, so nothing from the
        // previous layer remains.
        val vi = convertView ?: inflater.inflate(R.layout.row_item_rec_layer, null, false)

        val lblLabel = vi.findViewById<TextView>(R.id.Label)
        val img = vi.findViewById<ImageView>(R.id.img)

        // The simple mode casts every item to Layer, so its list must hold only Layer items.
        lblLabel.text = (layers[position] as Layer).name
        // The bitmap is rebuilt from the symbol on every bind rather than cached.
        img.setImageBitmap((layers[position] as Layer).symbol.toBitmap((layers[position] as Layer).geometryType))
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


    /** The layers sidebar's list: set by the (fragment, context) constructor. */
    private var fragment: Fragment? = null
    /**
     * -1 means no row is highlighted.
     */
    private var selectedPosition = -1

    constructor(fragment: Fragment, context: Context) : this(context, ArrayList<LayerItem>()) {
        this.fragment = fragment
    }

    fun setLayers(list: ArrayList<LayerItem>) {
        // The adapter keeps the given list itself, not a copy, and does not redraw; the caller
        // must call notifyDataSetChanged.
        layers = list
    }

    fun getLayers(): List<LayerItem> = layers

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    /**
     * A sidebar row: visibility, move up/down (swaps z-index with the neighbour), settings or
     * style, delete.
     */
    private fun sidebarRow(fragment: Fragment, position: Int): View {
        // Inflated without a parent each time, so no state from a recycled row carries over.
        val vi = inflater.inflate(R.layout.row_item_layer, null, false)
        val item = layers[position]
        val chk = vi.findViewById<CheckBox>(R.id.chkVisible)
        val img = vi.findViewById<ImageView>(R.id.img)
        val btnSettings = vi.findViewById<ImageButton>(R.id.btnSettings)
        vi.findViewById<View>(R.id.container).setBackgroundColor(
            if (position == selectedPosition) ContextCompat.getColor(context, R.color.fragment_bg_selected) else Color.TRANSPARENT
        )
        // The initial check is set before the listener is attached, so binding the row does not
        // trigger setVisible.
        chk.isChecked = item.isVisible
        if (item is Layer) {
            vi.findViewById<TextView>(R.id.Label).text = item.name
            img.setImageBitmap(item.symbol.toBitmap(item.geometryType))
        } else if (item is MapLayer) {
            vi.findViewById<TextView>(R.id.Label).text = item.name
            img.visibility = View.GONE
            // MBTiles layers have no settings dialog, so their settings button is hidden.
            if (item is app.mbtiles.MbtilesLayer) btnSettings.visibility = View.GONE
        }
        chk.setOnCheckedChangeListener { _, checked -> setVisible(item, checked) }
        // Positions are captured when the row is bound; the first row's up and the last row's down
        // fall out of range, and move ignores them.
        vi.findViewById<ImageButton>(R.id.btnUp).setOnClickListener { move(position, position - 1) }
        vi.findViewById<ImageButton>(R.id.btnDown).setOnClickListener { move(position, position + 1) }
        btnSettings.setOnClickListener { openSettings(fragment, item) }
        vi.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener { confirmDelete(item) }
        return vi
    }

    private fun setVisible(item: LayerItem, visible: Boolean) {
        // Nothing is saved or redrawn when the state is unchanged.
        if (item.isVisible == visible) return
        item.isVisible = visible
        val map = AppUtils.getMapLayer()
        if (item is Layer) {
            item.save()
            map?.featureStore?.setLayerVisibility(item.uuid, visible)
        } else if (item is MapLayer) {
            item.save()
            // The map keeps its own instances, matched by layerId, so those are updated as well as
            // the saved item.
            map?.mapCanvas?.layers?.firstOrNull { it.layerId == item.layerId }?.isVisible = visible
            map?.measureHandler?.layers?.firstOrNull { it.layerId == item.layerId }?.isVisible = visible
            map?.updateLayer(item)
        }
    }

    private fun move(from: Int, to: Int) {
        if (to !in layers.indices) return
        val a = layers[from]
        val b = layers[to]
        val za = zIndex(a)
        val zb = zIndex(b)
        // equal z-indexes (new layers all get 9000) are spread apart so the swap changes the order
        setZIndex(a, if (za == zb) zb + (to - from) else zb)
        // b takes a's old value. Example: z-indexes 5 and 7 simply swap; both at 9000, moving row
        // 2 down to 3 gives a 9001 while b keeps 9000.
        setZIndex(b, za)
        // The swap is made on a copy that layers then points to, so the list passed in earlier
        // stays unchanged.
        val list = ArrayList(layers)
        list[from] = b
        list[to] = a
        layers = list
        val map = AppUtils.getMapLayer()
        // Feature layers are reloaded in full; for other layers the map clears its layers.
        if (a is Layer) map?.reloadAll() else map?.clearAllLayers()
        notifyDataSetChanged()
    }

    /**
     * Anything that is not a Layer is cast to MapLayer.
     */
    private fun zIndex(item: LayerItem): Int = if (item is Layer) item.zIndex else (item as MapLayer).zIndex

    private fun setZIndex(item: LayerItem, z: Int) {
        if (item is Layer) {
            item.zIndex = z
            item.save()
        } else if (item is MapLayer) {
            item.zIndex = z
            item.save()
        }
    }

    private fun openSettings(fragment: Fragment, item: LayerItem) {
        val fm = fragment.parentFragmentManager
        // The first matching branch wins, and an item that matches none opens nothing.
        when (item) {
            is Layer -> LayerSettingsDialog.newInstance(item).show(fm, "")
            is app.layers.TileLayer -> TileLayerDialogFragment.newEditInstance(item, fragment).show(fm, "")
            is WmsLayer -> WmsLayerDialog.newInstanceForEdit(item, fragment).show(fm, "")
            is GeoPackageLayer -> {
                // the map's own instance, so that the chosen tables are drawn
                val shown = AppUtils.getMapLayer()?.mapCanvas?.layers?.firstOrNull { it.id == item.id } as? GeoPackageLayer
                LayerSelectDialog.newInstance(shown ?: item).show(fm, "")
            }
            is ShapefileLayer -> SymbolStyleDialog.create(item, "") { }.show(fm, "")
            is VectorLayer -> {
                // The style is keyed by the layer id with table "", the single table of such a
                // layer; a null pick is ignored.
                val style = StyleProvider(item.id, "")
                SymbolDialogs.showPolygonSymbolPicker(fm, style.defaultStyle.symbol, object : SymbolDialogs.SymbolListener {
                    override fun onSymbolSelected(symbol: Symbol?) {
                        if (symbol == null) return
                        style.defaultStyle.symbol = symbol
                        style.save()
                        AppUtils.getMapLayer()?.updateLayer(item)
                    }
                })
            }
        }
    }

    private fun confirmDelete(item: LayerItem) {
        // Layers of a locked project cannot be deleted; the tap is ignored without a message.
        if (item is Layer && ProjectDb.current?.isLocked() == true) return
        AlertDialog.Builder(context)
            .setTitle(R.string.delete_layer)
            .setMessage(if (item is Layer) item.name else (item as MapLayer).name)
            .setPositiveButton(R.string.yes) { _, _ ->
                val map = AppUtils.getMapLayer()
                if (item is Layer) {
                    item.delete()
                    map?.reloadAll()
                } else if (item is MapLayer) {
                    item.delete()
                    // removes the layer from the map's registries
                    map?.onLayerAdded(item)
                }
                // Removed by identity, so an equal but distinct item stays; a new list is built
                // rather than changing the old one.
                layers = layers.filter { it !== item }
                notifyDataSetChanged()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }
}
