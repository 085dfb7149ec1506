/*
 * Collects the choices for a KMZ export or share and passes them to KmzExportService.
 * onCreateDialog inflates the form, reads the share flag from the arguments and gives both buttons
 * null listeners. onStart then builds one checkbox per Layer, fills in the name from the current
 * project and puts its own click listeners on the buttons. The checkBoxes list is filled by
 * onStart and read by the positive button, checkAllLayers and enableLayers.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import app.model.Layer
import app.model.MediaCounter
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.kml.KmzExportService
import app.photo.Photo
import app.project.ProjectDb

class KmzExportDialog : DialogFragment() {

    /**
     * Selects the title, the positive button label and which KmzExportService call runs.
     */
    var share = false

    companion object Factory {
        /**
         * The flag is stored in the arguments as well as the field because only the arguments
         * survive when the system re-creates the fragment; onCreateDialog reads it back from them.
         */
        fun newInstance(share: Boolean): KmzExportDialog {
            val dialog = KmzExportDialog()
            // Supply values as an argument.
            val args = Bundle()
            args.putBoolean("share", share)
            dialog.arguments = args
            dialog.share = share
            return dialog
        }
    }

    lateinit var layersLayout : LinearLayout
    lateinit var txtExportName : TextInputEditText
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkAllLayers: CheckBox
    lateinit var rdoKml: RadioButton

    private val checkBoxes = ArrayList<CheckBox>()

    // The dialog that onStart has set up. onStart runs again each time the app comes back to the
    // front; the boxes, the name and the listeners are then already in place and keep the user's
    // choices.
    private var startedDialog: Dialog? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_kmz_file_export, null, false)
        layersLayout = view.findViewById<LinearLayout>(R.id.layersLayout)
        txtExportName = view.findViewById<TextInputEditText>(R.id.txtExportName)
        chkAllLayers = view.findViewById<CheckBox>(R.id.chkAllLayers)
        chkPhotos = view.findViewById<CheckBox>(R.id.chkPhotos)
        chkTracks = view.findViewById<CheckBox>(R.id.chkTracks)
        rdoKml = view.findViewById<RadioButton>(R.id.rdoKml)

        if (arguments != null){
            share = requireArguments().getBoolean("share")
        }

        builder.setTitle(if(share) R.string.share_kmz else R.string.export_kmz)

        builder.setView(view)

        // Add action buttons
        builder.setPositiveButton(if (share) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        if (startedDialog === dialog) return
        startedDialog = dialog

        val dialog = this.dialog as AlertDialog

        // Drops boxes from an earlier dialog so the list only holds views that sit in the current
        // layersLayout.
        checkBoxes.clear()
        layersLayout.removeAllViews()
        Layer.getAll().forEach { layer ->
            val chk = CheckBox(activity)
            chk.text = layer.name
            checkBoxes.add(chk)
            layersLayout.addView(chk)
        }


        // The buttons are fetched only here, once the dialog is shown. A click listener set on the
        // button view replaces the default handler that dismisses, so each listener calls dismiss
        // itself and the empty case can leave the dialog open.
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

        // The box is ticked before its listener is attached below, so this fires nothing and
        // checkAllLayers must be called directly; every layer starts ticked and locked.
        chkAllLayers.isChecked = true
        checkAllLayers()

        // Throws if no project is open; the editable name starts as the project name.
        val projDb = ProjectDb.current!!
        txtExportName.setText(projDb.projectName)

        negativeButton.setOnClickListener{
            dialog.dismiss()
        }

        positiveButton.setOnClickListener {
            val layers = checkBoxes.filter { it.isChecked }
            // The names are the checkbox texts, which are the layer names in Layer.getAll() order.
            val layerNames = layers.map { it.text.toString() } .toList().toCollection(ArrayList())

            // The dialog stays open with a toast only when no layer is ticked and Photo.count()
            // and MediaCounter.count() both return 0.
            if (layerNames.isEmpty() && Photo.count() == 0 && MediaCounter.count() == 0) {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (share) {
                KmzExportService.share(
                    requireActivity(),
                    txtExportName.text.toString(),
                    chkPhotos.isChecked,
                    chkTracks.isChecked,
                    layerNames, rdoKml.isChecked)
            }else{
                KmzExportService.export(
                    requireActivity(),
                    txtExportName.text.toString(),
                    chkPhotos.isChecked,
                    chkTracks.isChecked,
                    layerNames, rdoKml.isChecked)
            }
            dialog.dismiss()
        }


        chkAllLayers.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                checkAllLayers()
            }else{
                // Unticking the all-layers box only unlocks the boxes; they stay ticked until
                // cleared one by one.
                enableLayers()
            }
        }
    }

    /**
     * Every layer box is ticked and disabled, so none can be cleared while all layers are chosen.
     */
    fun checkAllLayers(){
        checkBoxes.forEach{
            it.isChecked = true
            it.isEnabled = false
        }
    }

    fun enableLayers(){
        checkBoxes.forEach{
            it.isEnabled = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
