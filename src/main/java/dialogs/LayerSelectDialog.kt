/*
 * Lets the user choose which sublayers of one GeoPackage layer are visible on the map. A
 * GpkgLayerAdapter lists the layer's items with their visibility. On the positive button, the
 * names of the visible items go to the map canvas's setVisibleLayers, and then the dialog closes.
 * The layer is passed directly by newInstance and also stored by id in the arguments so that a
 * re-created fragment can look it up again.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.geopackage.GeoPackageLayer
import app.maplayer.MapLayer
import app.storage.AppUtils
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R
import app.layers.GpkgLayerAdapter

class LayerSelectDialog : DialogFragment() {

    /**
     * Set by newInstance before the dialog is created. When the system re-creates the fragment it
     * is found again from the id in the arguments, the map's own instance first.
     */
    lateinit var layer: GeoPackageLayer

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // Reached only after the system re-creates the fragment, since newInstance sets layer
        // directly.
        if (!::layer.isInitialized) {
            val id = requireArguments().getString("layer")!!
            // The map canvas is searched first, then MapLayer.findById. If the id resolves to
            // something other than a GeoPackageLayer, the final cast throws ClassCastException; a
            // missing "layer" argument throws at the !!.
            layer = AppUtils.getMapLayer()?.mapCanvas?.layers?.firstOrNull { it.id == id } as? GeoPackageLayer ?: MapLayer.findById(id) as GeoPackageLayer
        }

        val builder = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_geopackage_layer, null)
        builder.setTitle(R.string.select_geopackage_layers)
        builder.setPositiveButton(R.string.close, null)
        builder.setView(view)

        val adapter =
            GpkgLayerAdapter(
                requireContext(),
                layer
            )
        val list = view.findViewById<ListView>(ViewIds.lvGpkgLayers)
        list.adapter = adapter

        val dialog = builder.create()
        // The click handler is swapped in on show, so the dialog closes only after the selection
        // has been applied, not by AlertDialog's automatic dismiss.
        dialog.setOnShowListener { setupConfirmButton(dialog, adapter, this, it) }
        return dialog
    }

    companion object {
        fun newInstance(layer: GeoPackageLayer) : LayerSelectDialog {
            val fragment = LayerSelectDialog()
            fragment.layer = layer
            val args = Bundle()
            args.putString("layer", layer.id)
            fragment.arguments = args
            return fragment
        }

        private fun setupConfirmButton(dialog: AlertDialog, adapter: GpkgLayerAdapter, fragment: LayerSelectDialog, di: DialogInterface) {
            val button = dialog.getButton(Dialog.BUTTON_POSITIVE)
            button.setOnClickListener { onConfirmClicked(adapter, fragment, dialog, it) }
        }

        private fun onConfirmClicked(adapter: GpkgLayerAdapter, fragment: LayerSelectDialog, dialog: AlertDialog, view: View) {
            // Only items whose visible flag is set are passed on; an empty list is passed
            // unchanged if none are checked.
            val selected = adapter.items.filter { it.visible }.map { it.name }.toList()
            val selectedArray = ArrayList<String>(selected)

            // Throws NullPointerException if no map layer is available when the button is pressed.
            val mapController = AppUtils.getMapLayer()!!
            mapController.mapCanvas.setVisibleLayers(fragment.layer, selectedArray)

            dialog.dismiss()
        }
    }
}
