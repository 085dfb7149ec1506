/*
 * Shows a form to add or edit one GNSS instrument model: a name plus two lists typed one entry per
 * line. If setModel was not called before creation it adds a new model; otherwise it fills the
 * fields from that model, edits it in place and offers Delete. Save and confirmed delete both
 * change GnssInstrumentModels.models, persist through ConnectionType.saveAll, call the result
 * listener and dismiss.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import antenna.ConnectionType
import antenna.GnssInstrumentModels
import np.com.softwel.nwash_wq.R

class InstrumentModelDialog : DialogFragment() {
    private var nameLabel: TextView? = null
    private var nameInput: EditText? = null
    private var ccLabel: TextView? = null
    private var ccInput: EditText? = null
    private var dcLabel: TextView? = null
    private var dcInput: EditText? = null
    /**
     * Null selects add mode and non-null selects edit mode; onCreateDialog reads it, so it must be
     * set before the dialog is created.
     */
    private var model: ConnectionType? = null
    private var resultListener: OnResultListener? = null
    /**
     * Notified after a save or a confirmed delete, just before the dialog closes.
     */
    interface OnResultListener {
        fun onResult()
    }
    /**
     * AlertDialog buttons exist only once the dialog is shown, so this runs from the show
     * listener; replacing their click listeners stops the default close-on-click, leaving
     * dismissal to the handlers.
     */
    private fun bindButtons(dlg: AlertDialog, di: DialogInterface) {
        val saveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        val closeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
        val deleteButton = dlg.getButton(AlertDialog.BUTTON_NEUTRAL)
        saveButton.setOnClickListener(saveListener)
        closeButton.setOnClickListener(cancelListener)
        deleteButton.setOnClickListener(deleteListener)
    }
    private val saveListener =
        View.OnClickListener { onSave(it) }
    private val cancelListener = View.OnClickListener { onCancel(it) }
    private val deleteListener =
        View.OnClickListener { onDeleteClick(it) }

    private fun onSave(view: View) {
        val name = nameInput!!.text.toString()
        val ccText = ccInput!!.text.toString()
        val dcText = dcInput!!.text.toString()
        if (model == null) {
            // Splits on CRLF, LF or CR and drops only trailing empty entries: "a\r\nb\n\n" gives
            // [a, b], "a\n\nb" keeps the middle empty entry, and an empty field gives an empty
            // array.
            val cc = ccText.split("\\r\\n|\\n|\\r".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val dc = dcText.split("\\r\\n|\\n|\\r".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val im = ConnectionType(name, cc, dc, false)
            GnssInstrumentModels.models.add(im)
        } else {
            // Edit mode changes the object already held in GnssInstrumentModels.models, so nothing
            // is added; both lists are replaced with new ArrayLists split the same way as in add
            // mode.
            model!!.name = nameInput!!.text.toString()
            model!!.ccList = ArrayList(listOf(*ccText.split("\\r\\n|\\n|\\r".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            model!!.dcList = ArrayList(listOf(*dcText.split("\\r\\n|\\n|\\r".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
        }
        ConnectionType.saveAll()
        resultListener?.onResult()
        dismiss()
    }

    private fun onCancel(view: View) {
        dismiss()
    }

    private fun onDeleteClick(view: View) {
        // Asks in a second dialog; only Yes reaches confirmDelete, and No closes just that prompt
        // while this form stays open.
        val builder = AlertDialog.Builder(requireContext())
        builder.setIcon(R.drawable.ic_warning_black_36dp)
        builder.setTitle("Delete Instrument Model")
        builder.setMessage("Are you sure you want to delete this instrumentListener model?")
        builder.setPositiveButton("Yes") { di, _ -> confirmDelete(di) }
        builder.setNegativeButton("No", null)
        builder.show()
    }

    private fun confirmDelete(di: DialogInterface) {
        // Delete is offered only in edit mode, so model is the entry to remove from the shared
        // list.
        GnssInstrumentModels.models.remove(model)
        ConnectionType.saveAll()
        resultListener?.onResult()
        dismiss()
    }

    fun setModel(im: ConnectionType) {
        model = im
    }

    fun setResultListener(lis: OnResultListener) {
        resultListener = lis
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val li = requireActivity().layoutInflater
        val v = li.inflate(R.layout.dialog_add_instrument_model, null)
        dcInput = v.findViewById(R.id.txtDC)
        dcLabel = v.findViewById(R.id.textView64)
        ccInput = v.findViewById(R.id.txtCC)
        ccLabel = v.findViewById(R.id.textView63)
        nameInput = v.findViewById(R.id.txtName)
        nameLabel = v.findViewById(R.id.textView62)
        val builder = AlertDialog.Builder(requireActivity())
        if (model == null) builder.setTitle("Add GNSS Instrument") else builder.setTitle("Edit GNSS Instrument")
        builder.setView(v)
        builder.setPositiveButton("Save", null)
        builder.setNegativeButton("Cancel", null)
        if (model != null) builder.setNeutralButton("Delete", null)
        val dialog = builder.create()
        if (model != null) {
            nameInput!!.setText(model!!.name)
            // Joins entries with \n and no trailing break, so [L1, L2] becomes "L1\nL2", which the
            // save split turns back into the same list.
            var cc = ""
            for (i in model!!.ccList) {
                cc += if (cc.isNotEmpty()) "\n" else ""
                cc += i
            }
            var dc = ""
            for (i in model!!.dcList) {
                dc += if (dc.isNotEmpty()) "\n" else ""
                dc += i
            }
            ccInput!!.setText(cc)
            dcInput!!.setText(dc)
        }
        dialog.setOnShowListener { bindButtons(dialog, it) }
        return dialog
    }
}
