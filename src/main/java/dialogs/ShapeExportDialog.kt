/*
 * Shows a dialog for choosing which map layers, photos, tracks, media files and 2D or 3D data go
 * into a shapefile export, then hands the choice to ShapeFileExportService as either a share or a
 * plain export. newInstance stores the share flag in the arguments, and onCreateDialog reads it to
 * pick the title and button text. onStart runs after the dialog is shown; it builds one checkbox
 * per layer, fills in the default name and binds the buttons and the all-layers box. The
 * all-layers box locks every layer box checked, and clearing it unlocks them.
 */
package dialogs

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

import app.photo.Photo
import app.project.ProjectDb

import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.shapefile.ShapeFileExportService

class ShapeExportDialog : DialogFragment() {
    /**
     * Set by newInstance and read back from the "share" argument in onCreateDialog, so a fragment
     * re-created from its arguments keeps its mode.
     */
    private var shareMode: Boolean = false
    /**
     * Holds one box per entry of Layer.getAll, in that order; the text of each box is the layer
     * name passed to the export.
     */
    private val layerCheckBoxes: ArrayList<CheckBox> = ArrayList<CheckBox>()
    // The dialog that onStart has set up. onStart runs again each time the app comes back to the
    // front; the boxes, the name and the listeners are then already in place and keep the user's
    // choices.
    private var startedDialog: Dialog? = null
    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkAllLayers: CheckBox
    lateinit var chk3D: CheckBox
    lateinit var chk2D: CheckBox
    lateinit var chkMediaFiles: CheckBox
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    /**
     * Used while the all-layers box is checked, so every layer goes into the export and none can
     * be cleared on its own.
     */
    fun lockLayerChecks() {
        for (chk in layerCheckBoxes) {
            chk.isChecked = true
            chk.isEnabled = false
        }
    }

    /**
     * Only re-enables the boxes; they are still checked from lockLayerChecks, so the user starts
     * from all layers and clears the ones not wanted.
     */
    fun unlockLayerChecks() {
        for (chk in layerCheckBoxes) {
            chk.isEnabled = true
        }
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun exportLayers(dialog: AlertDialog, view: View) {
        val selected = layerCheckBoxes.filter { it.isChecked }
        val layerNames: ArrayList<String> = ArrayList<String>(selected.map { it.text.toString() })
        // Stops only when no layer is checked, there are no photos and there are no media files;
        // the dialog then stays open, because this listener replaces the button's default dismiss.
        if (layerNames.size == 0 && Photo.count() == 0 && MediaCounter.count() == 0) {
            Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            return
        }

        if (shareMode) {
            ShapeFileExportService.share(
                requireActivity(),
                txtExportName.text.toString(),
                chkPhotos.isChecked,
                chkTracks.isChecked,
                chkMediaFiles.isChecked,
                chk2D.isChecked,
                chk3D.isChecked,
                layerNames
            )
        } else {
            ShapeFileExportService.export(
                requireActivity(),
                txtExportName.text.toString(),
                chkPhotos.isChecked,
                chkTracks.isChecked,
                chkMediaFiles.isChecked,
                chk2D.isChecked,
                chk3D.isChecked,
                layerNames
            )
        }

        dialog.dismiss()
    }

    private fun onAllLayersChanged(chk: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            lockLayerChecks()
        } else {
            unlockLayerChecks()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_shape_file_export, null, false)
        layersLayout = view.findViewById(R.id.layersLayout)
        txtExportName = view.findViewById(R.id.txtExportName)
        chkAllLayers = view.findViewById(R.id.chkAllLayers)
        chk3D = view.findViewById(R.id.chk3D)
        chk2D = view.findViewById(R.id.chk2D)
        chkMediaFiles = view.findViewById(R.id.chkMediaFiles)
        chkPhotos = view.findViewById(R.id.chkPhotos)
        chkTracks = view.findViewById(R.id.chkTracks)
        // Arguments are absent when the fragment was built without newInstance; shareMode then
        // keeps its default of false.
        if (arguments != null) {
            shareMode = requireArguments().getBoolean("share")
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(if (shareMode) R.string.share_shapefiles else R.string.export_shapefiles)
        builder.setView(view)
        // The listeners are null here and the real ones are set in onStart, because AlertDialog
        // would otherwise dismiss on every click, including the nothing-to-export case.
        builder.setPositiveButton(if (shareMode) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        if (startedDialog === dialog) return
        startedDialog = dialog
        val d = dialog as AlertDialog
        // Cleared first so that a new dialog instance for this fragment starts from an empty list
        // and an empty layout.
        layerCheckBoxes.clear()
        layersLayout.removeAllViews()
        for (lyr in Layer.getAll()) {
            val chk = CheckBox(activity)
            chk.text = lyr.name
            layerCheckBoxes.add(chk)
            layersLayout.addView(chk)
        }
        // getButton returns the buttons only once the dialog is shown, and super.onStart has done
        // that by this point.
        val positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE)
        // The listener is not attached yet, so setting this does not fire onAllLayersChanged; that
        // is why lockLayerChecks is called directly.
        chkAllLayers.isChecked = true
        lockLayerChecks()
        // Needs a current project, since the !! throws otherwise; for a project named Survey the
        // default is "Survey Shapefiles".
        txtExportName.setText("${ProjectDb.current!!.projectName} Shapefiles")
        negativeButton.setOnClickListener { view -> dismissDialog(d, view) }
        positiveButton.setOnClickListener { view -> exportLayers(d, view) }
        chkAllLayers.setOnCheckedChangeListener({ chk, isChecked ->
            onAllLayersChanged(
                chk,
                isChecked
            )
        })
    }

    companion object Factory {
        fun newInstance(share: Boolean): ShapeExportDialog {
            val dialog = ShapeExportDialog()
            val args = Bundle()

            args.putBoolean("share", share)
            dialog.arguments = args
            dialog.shareMode = share
            return dialog
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()

    }

    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Called from onDestroyView so that no cached views outlive the dialog's layout.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }
}
