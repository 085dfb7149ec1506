/*
 * Shows a dialog where the user picks which layers, and whether photos, tracks and media files, to
 * write out as CSV, then passes those choices to CsvExportService to share or export.
 * onCreateDialog inflates the layout, reads the share flag and builds an AlertDialog whose buttons
 * have no listeners yet. onStart, once per dialog, adds one checkbox per layer, fills in the
 * default export name and sets the button listeners. While the all-layers box is checked, every
 * layer box stays checked and locked.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.model.Layer
import app.model.MediaCounter
import app.photo.Photo
import app.project.ProjectDb
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.csv.CsvExportService

class CsvExportDialogFragment : DialogFragment() {

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkMediaFiles: CheckBox
    lateinit var chkAllLayers: CheckBox

    /**
     * Picks the title, the positive button label and share versus export; it comes from the
     * "share" argument, so it is restored when the fragment is recreated.
     */
    var shareMode: Boolean = false

    /**
     * Layer checkboxes in the order Layer.getAll returns them; filled by onStart and walked by the
     * two helper methods.
     */
    private val checkBoxes: ArrayList<CheckBox> = ArrayList()

    // The dialog that onStart has set up. onStart runs again each time the app comes back to the
    // front; the boxes, the name and the listeners are then already in place and keep the user's
    // choices.
    private var startedDialog: Dialog? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_csv_export, null, false)

        layersLayout = view.findViewById(R.id.layersLayout)
        txtExportName = view.findViewById(R.id.txtExportName)
        chkAllLayers = view.findViewById(R.id.chkAllLayers)
        chkPhotos = view.findViewById(R.id.chkPhotos)
        chkTracks = view.findViewById(R.id.chkTracks)
        chkMediaFiles = view.findViewById(R.id.chkMediaFiles)

        arguments?.let {
            shareMode = requireArguments().getBoolean("share")
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        builder.setTitle(if (shareMode) R.string.share_csv else R.string.export_csv)

        builder.setView(view)

        // No listener here, because AlertDialog closes itself after a listener passed this way
        // runs; onStart sets a view listener instead, so an empty selection can keep the dialog
        // open.
        builder.setPositiveButton(if (shareMode) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Compared by identity, so a newly created dialog, for example after rotation, is set up
        // again.
        if (startedDialog === dialog) return
        startedDialog = dialog

        val alertDialog = dialog as AlertDialog

        val layers = Layer.getAll()

        // One checkbox per layer, labelled with the layer name
        checkBoxes.clear()
        // Clearing first keeps a second setup from doubling the boxes.
        layersLayout.removeAllViews()
        layers.forEach {
            val checkBox = CheckBox(activity)
            checkBox.text = it.name
            checkBoxes.add(checkBox)
            layersLayout.addView(checkBox)
        }

        val positiveButton: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton: Button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Its change listener is only attached further down, so nothing fires here and
        // selectAllLayers is called by hand.
        chkAllLayers.isChecked = true

        selectAllLayers()

        // Throws if no project is open.
        val projectDb = ProjectDb.current!!

        txtExportName.setText(projectDb.projectName + " CSV")

        negativeButton.setOnClickListener {
            alertDialog.dismiss()
        }

        positiveButton.setOnClickListener {

            // Layers are named by each checkbox's label, which is the Layer name.
            val layersToExport =
                    checkBoxes.filter { row -> row.isChecked }
                            .map { checkBox -> checkBox.text.toString() }
                            .toMutableList()

            // Stops only when no layer is checked and there are no photos and no media files at
            // all; with no layers checked but 3 photos, it goes on even if chkPhotos is unchecked.
            if (layersToExport.size == 0 && Photo.count() == 0 && MediaCounter.count() == 0)
            {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show();
                // Returning before dismiss leaves the dialog open for another choice.
                return@setOnClickListener
            }

            if (shareMode) {
                CsvExportService.share(
                        requireActivity(),
                        txtExportName.text.toString(),
                        chkMediaFiles.isChecked,
                        chkTracks.isChecked,
                        chkPhotos.isChecked,
                        layersToExport
                )

            } else {
                CsvExportService.export(
                        requireActivity(),
                        txtExportName.text.toString(),
                        chkMediaFiles.isChecked,
                        chkTracks.isChecked,
                        chkPhotos.isChecked,
                        layersToExport
                )
            }

            alertDialog.dismiss()
        }

        // Unchecking frees the layer boxes but leaves them all checked, so the user unticks the
        // unwanted ones.
        chkAllLayers.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                selectAllLayers()
            else
                enableLayerCheckBoxes()
        }
    }

    /**
     * Disabling keeps single layers from being unticked while all-layers is on.
     */
    fun selectAllLayers() {
        checkBoxes.forEach {
            it.isChecked = true
            it.isEnabled = false
        }
    }

    fun enableLayerCheckBoxes() {
        checkBoxes.forEach {
            it.isEnabled = true
        }
    }

    companion object Factory {
        /**
         * Writes the flag both to the arguments, which onCreateDialog reads, and to the field
         * directly.
         */
        fun newInstance(share: Boolean): CsvExportDialogFragment {
            val dialog = CsvExportDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("share", share)
            dialog.arguments = bundle
            dialog.shareMode = share
            return dialog
        }
    }

}
