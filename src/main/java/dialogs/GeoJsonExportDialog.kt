/*
 * Shows a dialog where the user picks layers, photos, tracks and media files for a GeoJSON export
 * or share, then hands those choices to GeoJsonExportService. onCreateDialog inflates the view and
 * builds an AlertDialog whose buttons have no listeners. onStart then adds one check box per
 * layer, fills in the default name and attaches the listeners, because the buttons can only be
 * fetched once super.onStart has shown the dialog. The "all layers" box switches the shared
 * checkBoxes list between lockAllLayers and unlockLayers.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.model.Layer
import app.model.MediaCounter
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.geojson.GeoJsonExportService
import app.project.ProjectDb
import app.photo.Photo

class GeoJsonExportDialog : DialogFragment() {

    companion object {
        /**
         * The mode is stored in both the arguments and the field. Only the arguments survive when
         * the system recreates the fragment, and onCreateDialog reads them back.
         */
        fun newInstance(share: Boolean): GeoJsonExportDialog {
            val dialog = GeoJsonExportDialog()
            val args = Bundle()
            args.putBoolean("share", share)
            dialog.arguments = args
            dialog.share = share
            return dialog
        }
    }

    var share: Boolean = false

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkAllLayers: CheckBox

    lateinit var chkPhotos:CheckBox
    lateinit var chkTracks:CheckBox
    lateinit var chkMediaFiles:CheckBox

    private val checkBoxes = ArrayList<CheckBox>()

    // The dialog that onStart has set up. onStart runs again each time the app comes back to the
    // front; the boxes, the name and the listeners are then already in place and keep the user's
    // choices.
    private var startedDialog: Dialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_geojson_export, null, false)

        layersLayout = view.findViewById(R.id.layersLayout)
        txtExportName = view.findViewById(R.id.txtExportName)
        chkAllLayers = view.findViewById(R.id.chkAllLayers)

        chkPhotos = view.findViewById(R.id.chkPhotos)
        chkTracks = view.findViewById(R.id.chkTracks)
        chkMediaFiles = view.findViewById(R.id.chkMediaFiles)

        // If arguments is null, share keeps whatever value the field already holds.
        arguments?.let { share = it.getBoolean("share") }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(if (share) R.string.share_geojson else R.string.export_geojson)

        builder.setView(view)
        // A builder listener would dismiss the dialog on every click. The onStart listener
        // replaces it, so the dialog can stay open when there is nothing to export.
        builder.setPositiveButton(if (share) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        if (startedDialog === dialog) return
        startedDialog = dialog

        val dialog = dialog as AlertDialog
        // The list is cleared first so that boxes from an earlier dialog's view are not kept
        // alongside the new ones.
        checkBoxes.clear()
        layersLayout.removeAllViews()
        for (it in Layer.getAll()) {
            val checkBox = CheckBox(activity)
            checkBox.text = it.name
            checkBoxes.add(checkBox)
            layersLayout.addView(checkBox)
        }

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        chkAllLayers.isChecked = true
        lockAllLayers()

        // This throws if no project is open.
        txtExportName.setText("${ProjectDb.current!!.projectName} GeoJSON")

        negativeButton.setOnClickListener { dialog.dismiss() }
        positiveButton.setOnClickListener {
            // Layers are passed on by each box's text, which is the layer name.
            val selectedLayers = ArrayList(checkBoxes.filter { it.isChecked }.map { it.text.toString() })
            // The toast appears only when no layer is ticked and the total photo and media counts
            // are both zero. It ignores whether the photo or media boxes are ticked. Tracks are
            // not counted here.
            if (selectedLayers.size == 0 && Photo.count() == 0 && MediaCounter.count() == 0) {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            } else {
                if (share) {
                    GeoJsonExportService.share(requireActivity(), txtExportName.text.toString(),chkMediaFiles.isChecked,chkTracks.isChecked,chkPhotos.isChecked, selectedLayers)
                } else {
                    GeoJsonExportService.export(requireActivity(), txtExportName.text.toString(),chkMediaFiles.isChecked,chkTracks.isChecked,chkPhotos.isChecked, selectedLayers)
                }
                dialog.dismiss()
            }
        }

        // Unticking "all layers" leaves every layer box checked but enabled, so the user then
        // clears the layers they don't want.
        chkAllLayers.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                lockAllLayers()
            } else {
                unlockLayers()
            }
        }
    }

    // With "all layers" selected, every layer box is checked and cannot be changed
    fun lockAllLayers() {
        for (checkBox in checkBoxes) {
            checkBox.isChecked = true
            checkBox.isEnabled = false
        }
    }

    /**
     * The boxes are only enabled here; their checked state is left as it was.
     */
    fun unlockLayers() {
        for (checkBox in checkBoxes) {
            checkBox.isEnabled = true
        }
    }

}
