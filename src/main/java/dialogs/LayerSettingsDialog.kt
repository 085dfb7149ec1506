/*
 * Lets the user rename a layer, add attachments to it and pick which non-media attachment labels
 * its features. newInstance keeps the layer's uuid in the fragment arguments, and onCreateDialog
 * reloads the layer from them when the field is unset. onCreateDialog then wires the attachment
 * list and label spinner into an AlertDialog with a close button. The list adapter and the spinner
 * both write labelField, and the spinner also saves the layer. On close, the value captured at
 * creation is compared so the map's feature store is refreshed only after a change.
 */
package dialogs

import adapters.FieldListAdapter
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.storage.AppUtils
import app.model.Attachment
import app.model.Layer
import app.model.MediaType
import np.com.softwel.nwash_wq.R
import app.project.ProjectDb

class LayerSettingsDialog : DialogFragment() {

    companion object {
        fun newInstance(layer: Layer): LayerSettingsDialog {
            val dialog = LayerSettingsDialog()
            dialog.featureLayer = layer
            // Only the arguments survive re-creation of the fragment; onCreateDialog reloads from them.
            val args = Bundle()
            args.putString("layer", layer.uuid)
            dialog.arguments = args
            return dialog
        }
    }

    //UI References
    lateinit var txtLayerName: TextView
    lateinit var txtLayerRename: TextView
    lateinit var btnAddLayerAttr: ImageButton
    lateinit var lstAttributes: ListView
    lateinit var spnLabelField: Spinner
    lateinit var attributeAdapter: FieldListAdapter
    lateinit var featureLayer: Layer

    /**
     * Default layer callback to no-op
     */
    private var layerCallback: (Layer) -> Unit = {}
    /**
     * Set in onCreateDialog from labelField and read only by closeListener, so it holds the label
     * field as it was when the dialog opened.
     */
    private var originalField: String = ""

    /**
     * Runs when Close is pressed; the layer is passed to layerCallback whether or not the label
     * field changed.
     */
    private val closeListener = DialogInterface.OnClickListener { di, i ->
        // notify the map layer only when the label field has changed
        if (originalField != featureLayer.labelField) {
            val appMapLayer = AppUtils.getMapLayer()
            if (appMapLayer != null) {
                val featureStore = appMapLayer.featureStore
                featureStore?.refreshLayer(featureLayer.uuid)
            }
        }
        layerCallback(featureLayer)
    }

    private fun onRenameClick(v: View) {
        // Renaming does nothing while the current project is locked.
        if (ProjectDb.current!!.isLocked()) return
        val dialog = TextInputDialog.create(
                getString(R.string.rename_layer),
                getString(R.string.rename_layer_msg, featureLayer.name),
                getString(R.string.layer_name),
                getString(R.string.rename),
                getString(R.string.cancel),
                true,
                true,
                text = featureLayer.name
        )
        // An unchanged name is accepted without saving, and a name failing Layer.isValidName is
        // rejected. Only a new valid name is saved and shown in the header.
        dialog.setPositiveValidator {
            if (featureLayer.name == it) return@setPositiveValidator true
            if (!Layer.isValidName(it)) {
                return@setPositiveValidator false
            }
            featureLayer.name = it
            featureLayer.save()
            txtLayerName.text = featureLayer.name
            return@setPositiveValidator true
        }
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    private fun onAddAttributeClick(v: View) {
        // Without an attached activity there is no fragment manager to show the picker, so the
        // click is ignored.
        when (activity) {
            null -> return
        }
        // The picked attachment is looked up by uuid and appended to the adapter's list. The
        // spinner is then rebuilt so a new non-media field can be chosen as the label.
        AttachmentPickerDialog.newInstance(featureLayer.uuid) { uuid ->
            val list = attributeAdapter.items
            list.add((Attachment.fromId(uuid))!!)
            attributeAdapter.notifyDataSetChanged()
            updateLabelSpinner()
        }.show(requireActivity().supportFragmentManager, "")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // After the system re-creates the fragment, featureLayer is unset, so the layer is loaded
        // again from the uuid saved in the arguments.
        if (!::featureLayer.isInitialized) featureLayer = Layer.findById(requireArguments().getString("layer")!!)!!
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_feature_layer_settings, null)
        txtLayerName = view.findViewById(R.id.txtLayerName)
        btnAddLayerAttr = view.findViewById(R.id.btnAddLayerAttr)
        txtLayerRename = view.findViewById(R.id.txtLayerRename)
        lstAttributes = view.findViewById(R.id.lstAttributes)
        spnLabelField = view.findViewById(R.id.spnLabelField)
        //underline name
        txtLayerRename.paintFlags = txtLayerRename.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        //set summary view
        txtLayerName.text = featureLayer.name

        //store original to check for change
        originalField = featureLayer.labelField
        //set up the attributes list
        val ctx = requireContext()
        attributeAdapter = FieldListAdapter(ctx, featureLayer.attachments)
        // Choosing a field in the list only sets labelField here; the spinner rebuild then selects
        // the matching entry.
        attributeAdapter.setOnFieldSelected {
            featureLayer.labelField = it
            updateLabelSpinner()
        }
        // The adapter must exist before this call, because the spinner's listener refreshes it.
        updateLabelSpinner()
        lstAttributes.adapter = attributeAdapter

        //bind event
        txtLayerRename.setOnClickListener { this@LayerSettingsDialog.onRenameClick(it) }
        btnAddLayerAttr.setOnClickListener { this@LayerSettingsDialog.onAddAttributeClick(it) }
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setTitle(getString(R.string.layer_settings))
        val dialog = builder.create()
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close), closeListener)
        // The add button is hidden for a locked project, matching the rename guard.
        btnAddLayerAttr.visibility = if ((ProjectDb.current?.isLocked() == true)) View.GONE else View.VISIBLE
        return dialog
    }

    fun updateLabelSpinner() {
        // Photo, audio and video attachments cannot serve as labels, so only other types are
        // offered.
        val availableAttributes = featureLayer.attachments.filter { it.type != MediaType.PHOTO && it.type != MediaType.AUDIO && it.type != MediaType.VIDEO }
        // Position 0 is the placeholder, so the attribute at index i sits at spinner position i +
        // 1.
        val attributeLabels = (sequenceOf("(NO LABEL)").plus(availableAttributes.map { it.name })).toMutableList()
        val currentLabelField = availableAttributes.firstOrNull { it.key == featureLayer.labelField }
        // The entry is found by name, so with duplicate names the first one wins. For example,
        // with attachments Name (text), Photo and Depth, and labelField equal to Depth's key, the
        // labels are ["(NO LABEL)", "Name", "Depth"] and selection is 2.
        val selection = attributeLabels.indexOf(currentLabelField?.name)
        spnLabelField.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, attributeLabels)
        // The listener is removed while the selection is set, so the setSelection call is not
        // passed to the previous listener.
        spnLabelField.onItemSelectedListener = null
        spnLabelField.setSelection(selection)
        spnLabelField.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // The placeholder clears the label field to an empty string; any other position
                // maps back through position - 1.
                if (position == 0) featureLayer.labelField = ""
                else
                featureLayer.labelField = availableAttributes[position - 1].key
                // The change is saved at once, and the list is refreshed so it shows the new label
                // field.
                featureLayer.save()
                attributeAdapter.notifyDataSetChanged()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                //no-op
            }
        }
    }
}
