/*
 * Lets the user pick layers and extras for a GeoPackage export or share. onCreateDialog inflates
 * the view and reads the share flag. onStart, where the buttons exist, adds one box per layer and
 * sets the defaults and listeners. The export button passes the checked layer names and the extra
 * boxes to GpkgExportService and then closes the dialog.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.model.Layer
import app.model.MediaCounter
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.gpkg.GpkgExportService
import app.project.ProjectDb
import app.photo.Photo

class GeopackageExportDialog : DialogFragment() {

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkAllLayers: CheckBox
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkMediaFiles: CheckBox

    /**
     * One box per layer, in Layer.getAll order; each box's text is the layer name sent to the
     * export.
     */
    private val checkBoxes:  ArrayList<CheckBox> = ArrayList()

    // The dialog that onStart has set up. onStart runs again each time the app comes back to the
    // front; the boxes, the name and the listeners are then already in place and keep the user's
    // choices.
    private var startedDialog: Dialog? = null

    /**
     * When true, the file is shared instead of saved. It is read back from the arguments in
     * onCreateDialog, so it survives a rebuild of the fragment.
     */
    var share = false

    private fun onCancelClicked(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun onExportClicked(dialog: AlertDialog, view: View) {

        val checkedLayers = ArrayList(checkBoxes.filter { box -> box.isChecked }
            .map { box -> box.text.toString() })

        // The check counts the Photo and MediaCounter entries rather than reading their boxes, so
        // with no layer checked it still goes on whenever either count is above zero.
        if (checkedLayers.size == 0 && Photo.count() == 0 && MediaCounter.count() == 0) {
            Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            return
        }

        if (share) {
            GpkgExportService.share(
                requireActivity(),
                txtExportName.text.toString(),
                chkMediaFiles.isChecked,
                chkTracks.isChecked,
                chkPhotos.isChecked,
                true,
                checkedLayers
            )
        }
        else {
            GpkgExportService.export(
                requireActivity(),
                txtExportName.text.toString(),
                chkMediaFiles.isChecked,
                chkTracks.isChecked,
                chkPhotos.isChecked,
                true,
                checkedLayers
            )
        }

        // The buttons got null listeners in the builder, so this method does the dismissing; the
        // early return above keeps the dialog open.
        dialog.dismiss()
    }

    private fun onAllLayersToggled(
        button: CompoundButton,
        checked: Boolean
    ) {
        // Checking all layers checks and locks every box; unchecking unlocks them but leaves them
        // checked for the user to clear.
        if (checked) {
            disableLayerChecks()
        }
        else {
            enableLayerChecks()
        }

    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_geojson_export, null, false)

        layersLayout = view.findViewById(R.id.layersLayout)
        txtExportName = view.findViewById(R.id.txtExportName)
        chkAllLayers = view.findViewById(R.id.chkAllLayers)
        chkPhotos = view.findViewById(R.id.chkPhotos)
        chkTracks = view.findViewById(R.id.chkTracks)
        chkMediaFiles = view.findViewById(R.id.chkMediaFiles)

        arguments?.let {
            share = requireArguments().getBoolean("share")
        }


        val alertBuilder = AlertDialog.Builder(context)
            .setTitle(if (share) R.string.share_geopackage else R.string.export_geopackage)
            .setView(view)
            .setPositiveButton(if (share) R.string.share else R.string.export, null)
            .setNegativeButton(R.string.cancel, null)

        return alertBuilder.create()
    }

    @SuppressLint("SetTextI18n")
    override fun onStart() {
        // super.onStart shows the dialog, so getButton below returns the buttons.
        super.onStart()
        // A dialog made by a later onCreateDialog has a different identity and is set up afresh.
        if (startedDialog === dialog) return
        startedDialog = dialog
        val alertDialog = dialog as AlertDialog

        // A project must be open, because the export name below reads ProjectDb.current!!, which
        // throws without one.
        val layers = Layer.getAll()

        // Cleared first so that a fresh setup doesn't append a second set of boxes.
        checkBoxes.clear()
        layersLayout.removeAllViews()
        for (layer in layers) {
            val checkBox = CheckBox(activity)
            checkBox.text = layer.name
            checkBoxes.add(checkBox)
            layersLayout.addView(checkBox)
        }

        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // default value for checkbox widgets
        chkAllLayers.isChecked = true
        // The all-layers listener isn't attached yet, so the locked state is applied directly.
        disableLayerChecks()

        // set the value of export name widget
        txtExportName.setText("${ProjectDb.current!!.projectName} GPKG")



        // attach event handlers
        negativeButton.setOnClickListener { v -> onCancelClicked(alertDialog, v) }
        positiveButton.setOnClickListener { v -> onExportClicked(alertDialog, v) }
        chkAllLayers.setOnCheckedChangeListener { button, isChecked -> onAllLayersToggled(button, isChecked) }
    }

    fun disableLayerChecks() {
        checkBoxes.forEach { box -> box.also {
            box.isChecked = true
            box.isEnabled = false
        } }
    }

    fun enableLayerChecks() {
        checkBoxes.forEach { box ->  box.isEnabled = true }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {

        fun newInstance(share: Boolean) : GeopackageExportDialog {
            val dialog = GeopackageExportDialog()

            val args = Bundle()
            args.putBoolean("share", share)

            dialog.arguments = args
            dialog.share = share

            return dialog
        }
    }

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Clears the view cache; called from onDestroyView().
     */
    fun clearViewCache() {
        viewCache.clear()
    }
}
