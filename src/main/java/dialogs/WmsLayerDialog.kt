/*
 * Shows the add or edit dialog for a WMS map layer entry and saves the result. onCreateDialog
 * fills the name, URL, WMS name and cache fields from an existing entry when one is given. The
 * select button loads the server's layer list through LayerLoadTask and offers a picker that fills
 * in the WMS name. Once the dialog is shown its buttons are bound, and saving creates or updates
 * the entry, stores it, adds it to the map layer controller and sends its id to the target
 * fragment through onActivityResult.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import app.maplayer.MapLayer
import app.maptiles.WmsLayer
import app.storage.AppUtils

import app.wms.WmsLayer as WmsEntry
import app.wms.WmsLayerInfo

import np.com.softwel.nwash_wq.R

class WmsLayerDialog : DialogFragment() {
    /**
     * Null means a new entry is being added; newInstanceForEdit sets it, and onCreateDialog
     * reloads it by id from the arguments.
     */
    var layer: WmsEntry? = null

    private fun loadWmsLayers(
        urlText: EditText,
        dialog: WmsLayerDialog,
        wmsNameText: EditText,
        view: View
    ) {
        // Runs as the LayerLoadTask callback; a null list is reported as a failure to load, and an
        // empty list as no layers found.
        fun showLayersDialog(layers: ArrayList<WmsLayerInfo>?) {
            // The dialog may have been closed while the layers loaded.
            if (!dialog.isAdded) return
            if (layers == null) {
                Toast.makeText(dialog.context, "Unable to get layers", Toast.LENGTH_SHORT).show()
                return
            }
            if (layers.size == 0) {
                Toast.makeText(dialog.context, "No layers found", Toast.LENGTH_SHORT).show()
                return
            }
            val builder = AlertDialog.Builder(dialog.requireContext())
            builder.setTitle("Select Layer")
            // The picker shows the title of each layer but writes its name into the WMS name
            // field, so layers[which] maps the tapped row back by index.
            val titles = layers.map { it.title }.toTypedArray()
            builder.setItems(titles, { dlg, which ->
                wmsNameText.setText(layers[which].name)
            })
            val aDialog = builder.create()
            aDialog.show()
            Toast.makeText(dialog.context, "${layers.size} Layers found!", Toast.LENGTH_SHORT)
                .show()
        }


        val url = urlText.text.toString()
        // A blank or whitespace-only URL is refused before any request starts.
        if (url.isBlank()) {
            Toast.makeText(dialog.context, "Please enter WMS Server URL", Toast.LENGTH_SHORT).show()
            return
        }
        val loadLayerTask = LayerLoadTask(dialog.requireContext(), url, ::showLayersDialog)
        loadLayerTask.execute()
    }

    private fun bindDialogButtons(
        aDialog: android.app.AlertDialog,
        nameText: EditText,
        urlText: EditText,
        wmsNameText: EditText,
        chk: CheckBox,
        dialog: WmsLayerDialog,
        dialogInterface: DialogInterface
    ) {
        // Setting listeners on these buttons replaces the dialog's own handler, so a click no
        // longer dismisses on its own; saveLayer and dismissDialog close the dialog themselves.
        val positiveButton = aDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = aDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        positiveButton.setOnClickListener { view ->
            saveLayer(
                nameText,
                urlText,
                wmsNameText,
                chk,
                dialog,
                aDialog,
                view
            )
        }
        negativeButton.setOnClickListener { view -> dismissDialog(aDialog, view) }
    }

    private fun saveLayer(
        nameText: EditText,
        urlText: EditText,
        wmsNameText: EditText,
        chk: CheckBox,
        dialog: WmsLayerDialog,
        aDialog: android.app.AlertDialog,
        view: View
    ) {
        val layerName = nameText.text.toString()
        val layerUrl = urlText.text.toString()
        val layerWmsName = wmsNameText.text.toString()
        val cache = chk.isChecked
        val currentLayer = dialog.layer
        val layer: WmsEntry
        // A new entry starts visible, with zIndex 9000, and takes its cache flag from the
        // checkbox.
        if (currentLayer == null) {
            // add new layer
            layer = WmsEntry(
                name = layerName,
                url = layerUrl,
                wmsName = layerWmsName,
                visible = true,
                cached = cache,
                zIndex = 9000
            )
        } else {
            layer = currentLayer
            // same url: release the old provider only when the WMS name changed
            if (layer.url == layerUrl) {
                if (layer.wmsName != layerWmsName) {
                    layer.provider.release()
                }
            } else {
                layer.provider.release()
            }
            layer.name = layerName
            layer.url = layerUrl
            layer.wmsName = layerWmsName
            layer.cached = cache
            layer.provider = WmsLayer(
                layer.id,
                layer.url,
                layer.wmsName,
                cache = cache
            )
            layer.update()

        }

        layer.update()
        // The map controller may be null; the entry is then saved but not added to the map.
        val mapController = AppUtils.getMapLayer()
        mapController?.addWmsLayer(layer)
        val intent = Intent()
        // The target fragment receives the saved entry's id under LayerID, with request code 10000
        // and result code 0.
        intent.putExtra("LayerID", layer.id)
        val target = dialog.targetFragment
        target?.onActivityResult(10000, 0, intent)
        aDialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reloads only when layer was not already set, which is the case after the fragment is
        // re-created from its arguments.
        if (layer == null) layer = arguments?.getString("layer")?.let { MapLayer.findById(it) as WmsEntry }
        val builder = android.app.AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_add_wms_layer, null)
        val nameText = view.findViewById<EditText>(R.id.txtName)
        val urlText = view.findViewById<EditText>(R.id.txtUrl)
        val wmsNameText = view.findViewById<EditText>(R.id.txtWmsName)
        val chk = view.findViewById<CheckBox>(R.id.chkCached)
        val selectWmsLayerBtn = view.findViewById<Button>(R.id.btnSelectWmsLayer)
        // Reads the URL field at click time, so the list comes from whatever the user has typed by
        // then.
        selectWmsLayerBtn.setOnClickListener { btnView ->
            loadWmsLayers(
                urlText,
                this,
                wmsNameText,
                btnView
            )
        }
        // The fields stay empty for a new entry; an edit shows the stored values, including the
        // cache flag.
        if (layer != null) {
            nameText.setText(layer!!.name)
            urlText.setText(layer!!.url)
            wmsNameText.setText(layer!!.wmsName)
            chk.isChecked = layer!!.cached
        }
        builder.setTitle(getString(R.string.add_wms_layer))

        if (layer == null) {
            builder.setTitle(getString(R.string.add_wms_layer))
            builder.setPositiveButton(getString(R.string.add), null)
        } else {
            builder.setTitle(getString(R.string.edit_wms_layer))
            builder.setPositiveButton(getString(R.string.save), null)

        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.setView(view)
        val aDialog: android.app.AlertDialog = builder.create()


        // The buttons exist only after the dialog is shown, so they are bound in the show listener
        // rather than here.
        aDialog.setOnShowListener({ dialogInterface ->
            bindDialogButtons(
                aDialog,
                nameText,
                urlText,
                wmsNameText,
                chk,
                this,
                dialogInterface
            )
        })
        return aDialog
    }

    private fun dismissDialog(dialog: android.app.AlertDialog, view: View) {
        dialog.dismiss()
    }

    companion object Factory {
        /**
         * No arguments are set, so the dialog opens in add mode.
         */
        fun newInstance(tgt: Fragment?): WmsLayerDialog {
            val dialog = WmsLayerDialog()
            dialog.setTargetFragment(tgt, 10000)
            dialog.setTargetFragment(tgt, 10001)
            return dialog
        }

        fun newInstanceForEdit(layer: WmsEntry, tgt: Fragment?): WmsLayerDialog {
            val dialog = WmsLayerDialog()
            // onCreateDialog loads the entry again by the id in the arguments when the fragment is
            // re-created.
            dialog.layer = layer
            val args = Bundle()
            args.putString("layer", layer.id)
            dialog.arguments = args
            dialog.setTargetFragment(tgt, 10000)
            dialog.setTargetFragment(tgt, 10001)
            return dialog
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()

    }

    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Emptied from onDestroyView so that cached views do not outlive the layout.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }
}
