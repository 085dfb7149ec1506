/*
 * Shows a form built in code and, when the input is valid, saves a new Attachment. newInstance
 * sets the layer and the callback; onCreateDialog builds the views and wires the add button once
 * the dialog is shown.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import app.model.Attachment
import app.model.MediaType
import app.storage.showToast
import np.com.softwel.nwash_wq.R
import java.util.UUID

/**
 * Adds an attribute field to a feature layer: its name, type and (for OPTIONS) the
 * comma-separated choices. The new field's key goes to onPicked.
 */
class AttachmentPickerDialog : DialogFragment() {

    private var layerId = ""
    /**
     * Until newInstance sets them, the layer id is empty and the callback does nothing.
     */
    private var onPicked: (String) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        val nameText = EditText(ctx)
        nameText.setHint(R.string.field_name)
        val typeSpinner = Spinner(ctx)
        // The spinner lists MediaType.values() in order, so the selected position indexes the same
        // array below.
        typeSpinner.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, MediaType.values().map { it.typeName() })
        val optionsText = EditText(ctx)
        optionsText.setHint(R.string.field_choices)
        layout.addView(nameText)
        layout.addView(typeSpinner)
        layout.addView(optionsText)
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.add_attribute)
            .setView(layout)
            .setPositiveButton(R.string.add, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The add button gets its listener here, after show, because a listener given to the
        // builder would always dismiss the dialog. This way an empty name leaves the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameText.text.toString().trim()
                if (name.isEmpty()) {
                    showToast(R.string.field_name)
                    return@setOnClickListener
                }
                val type = MediaType.values()[typeSpinner.selectedItemPosition]
                val options = if (type == MediaType.OPTIONS) {
                    // For example, "a, ,b," gives [a, b]; other types get no choices even if text
                    // was typed.
                    optionsText.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
                } else {
                    emptyList()
                }
                // Each add gets a new random UUID, so adding the same name twice makes two
                // attachments.
                val attachment = Attachment(UUID.randomUUID().toString(), layerId, name, type, options)
                attachment.save()
                onPicked(attachment.key)
                dismiss()
            }
        }
        return dialog
    }

    companion object {
        fun newInstance(layerId: String, onPicked: (uuid: String) -> Unit): AttachmentPickerDialog {
            val d = AttachmentPickerDialog()
            d.layerId = layerId
            d.onPicked = onPicked
            return d
        }
    }
}
