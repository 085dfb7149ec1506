/*
 * Provides an add-or-edit form for an online XYZ tile layer with a name, a URL and a cache option.
 * The factory methods set a target fragment and, for edits, the layer plus its id in the
 * arguments; onCreateDialog fills the form and chooses the title from that layer when one is
 * present. The button handlers are attached in the show listener, so the positive button runs
 * saveLayer. saveLayer either builds a new TileLayer or updates the existing one, saves it, adds
 * it to the map layer and reports its id to the target fragment before dismissing.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.layers.TileLayer
import app.maplayer.MapLayer
import app.maptiles.MbtilesLayer
import app.storage.AppUtils
import np.com.softwel.nwash_wq.R

class TileLayerDialogFragment : DialogFragment() {

    /**
     * Set before showing to switch to edit mode. It is read both when the form is built and when
     * saving. A re-created fragment loads it again by the id in the arguments.
     */
    var layer: TileLayer? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A re-created fragment starts with the field empty, so the layer is looked up by the id
        // stored under "layer". Add instances carry no arguments, so for them the layer stays
        // null.
        if (layer == null) layer = arguments?.getString("layer")?.let { MapLayer.findById(it) as TileLayer }
        val builder = AlertDialog.Builder(context)

        val inflater = requireActivity().layoutInflater

        val dialogLayout: View = inflater.inflate(R.layout.dialog_add_xyz_tiles, null, false)

        val cacheTiles: CheckBox = dialogLayout.findViewById(R.id.chkCacheTiles)
        val url: EditText = dialogLayout.findViewById(R.id.txtURL)
        val layerName: EditText = dialogLayout.findViewById(R.id.txtLayerName)

        if (layer != null) {
            layerName.setText(layer!!.layerName)
            url.setText(layer!!.url)
            cacheTiles.isChecked = layer!!.cacheTiles

            builder.setTitle(getString(R.string.edit_online_tile_layer))
            builder.setPositiveButton(getString(R.string.save), null)
        } else {
            builder.setTitle(getString(R.string.add_online_tile_layer))
            builder.setPositiveButton(getString(R.string.add), null)
        }

        builder.setNegativeButton(getString(R.string.cancel), null)

        builder.setView(dialogLayout)

        val dialog = builder.create()


        // The dialog's buttons can only be fetched once it is shown. Setting their listeners here
        // replaces the null ones from the builder, which would otherwise dismiss the dialog on any
        // click.
        dialog.setOnShowListener { di ->
            bindDialogButtons(dialog, layerName, url, cacheTiles, this, di)
        }

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindDialogButtons(
        dialog: AlertDialog,
        layerName: EditText,
        url: EditText,
        cacheTiles: CheckBox,
        fragment: TileLayerDialogFragment,
        dialogInterface: DialogInterface
    ) {
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        positiveButton.setOnClickListener { view ->
            saveLayer(
                layerName, url,
                cacheTiles, fragment, dialog, view
            )
        }

        negativeButton.setOnClickListener { v -> onCancelClicked(dialog, v) }
    }

    private fun onCancelClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
    }

    private fun saveLayer(
        layerName: EditText, url: EditText,
        cacheTiles: CheckBox, fragment: TileLayerDialogFragment, dialog: AlertDialog, v: View
    ) {
        val strURL: String = url.text.toString()
        val strName: String = layerName.text.toString()

        val chkCacheTiles: Boolean = cacheTiles.isChecked

        val savedLayer: TileLayer?
        if (fragment.layer == null) {
            // create new layer
            savedLayer =
                TileLayer(layerName = strName, url = strURL, visible = true, cacheTiles = chkCacheTiles, zoom = 9000)

        } else {
            fragment.layer!!.layerName = strName
            fragment.layer!!.url = strURL
            fragment.layer!!.cacheTiles = chkCacheTiles

            // add a mbtiles layer
            fragment.layer!!.tileProvider = MbtilesLayer(
                fragment.layer!!.layerId,
                fragment.layer!!.url, chkCacheTiles
            )
            savedLayer = fragment.layer
        }

        // Save layer and add to mapView
        savedLayer!!.save()
        AppUtils.getMapLayer()?.addXyzLayer(savedLayer)

        // create the intent to update UI
        val intent = Intent()
        intent.putExtra("LayerID", savedLayer.layerId)

        // Set the result along with the intent
        // This calls the `onActivityResult` function in the Fragment
        val targetFragment: Fragment? = fragment.targetFragment
        // Request code 10000 and result code 0 are passed as literals, and the target reads the
        // layer id under "LayerID". With no target fragment, nothing is notified.
        targetFragment?.onActivityResult(10000, 0, intent)

        dialog.dismiss()
    }


    companion object {
        /**
         * Add instances get no layer and no arguments, so the form opens empty with the add title
         * and button.
         */
        fun newAddInstance(tgt: Fragment?): TileLayerDialogFragment {
            val dialog = TileLayerDialogFragment()
            dialog.setTargetFragment(tgt, 10000)
            dialog.setTargetFragment(tgt, 10001)

            return dialog
        }

        fun newEditInstance(layer: TileLayer, tgt: Fragment?): TileLayerDialogFragment {
            val dialog = TileLayerDialogFragment()
            dialog.setTargetFragment(tgt, 10000)
            dialog.setTargetFragment(tgt, 10001)
            dialog.layer = layer
            val args = Bundle()
            args.putString("layer", layer.layerId)
            dialog.arguments = args

            return dialog
        }
    }
}
