/*
 * Builds a reusable one-field text prompt. create stores its title, message, hint, button labels,
 * cancel flags and starting text in the fragment arguments, and args reads them back when the
 * dialog is built. onCreateDialog lays out the view and buttons. onStart then replaces the button
 * click handlers so that a click runs a validator on the current text and closes the dialog only
 * when the validator returns true. onDismiss runs dismissAction on every close.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.nwash_wq.R

class TextInputDialog : DialogFragment() {
    private var inputView: EditText? = null
    /**
     * Both validators accept any text by default, so without setPositiveValidator each button
     * closes the dialog on click.
     */
    private var positiveValidator: ((String) -> Boolean) = { true }
    private var negativeValidator: ((String) -> Boolean) = { true }
    /**
     * Runs from onDismiss, whichever way the dialog closes.
     */
    private var dismissAction: () -> Unit = { }
    /**
     * Values kept in the arguments Bundle rather than fields can be read back after the fragment
     * is recreated; a null negativeButton is stored as null and later means no negative button is
     * added.
     */
    private fun putArguments(title: String, message: String, hint: String, positiveButton: String, negativeButton: String?, cancelable: Boolean, cancelOnTouch: Boolean, text: String) {
        val args = Bundle()
        args.putString("title", title)
        args.putString("message", message)
        args.putString("hint", hint)
        args.putString("positive_button", positiveButton)
        args.putString("negative_button", negativeButton)
        args.putBoolean("cancelable", cancelable)
        args.putBoolean("cancel_on_touch", cancelOnTouch)
        args.putString("text", text)
        arguments = args
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(args.getString("title"))
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_text_input, null, false)
        inputView = view.findViewById<EditText>(R.id.input)
        // An empty message leaves the label as the layout defines it.
        if (args.getString("message") != "") {
            val labelView = view.findViewById<TextView>(R.id.label)
            labelView.text = args.getString("message")
        }
        val inputLayout = view.findViewById<TextInputLayout>(R.id.inputLayout)
        inputLayout.hint = args.getString("hint")
        inputView?.also { it -> it.setText(args.getString("text")) }
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setPositiveButton(args.getString("positive_button"), null)
        if (args.getString("negative_button") != null)
            alertDialogBuilder.setNegativeButton(args.getString("negative_button"), null)
        return alertDialogBuilder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        dismissAction()
        super.onDismiss(dialog)
    }

    /**
     * DialogFragment shows its dialog in super.onStart, so the buttons exist only after that call;
     * replacing their listeners here overrides the default close-on-click.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            (dialog as AlertDialog).setCanceledOnTouchOutside(args.getBoolean("cancel_on_touch"))
            val positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE)
            positiveButton.setOnClickListener { view -> onPositiveClick(dialog, view) }
            negativeButton.setOnClickListener { view -> onNegativeClick(dialog, view) }
        }
    }

    fun setPositiveValidator(validator: ((String) -> Boolean)) {
        positiveValidator = validator
    }

    private fun onPositiveClick(dlg: AlertDialog, view: View) {
        // A false result keeps the dialog open with the typed text intact, so the user can correct
        // the entry.
        if (positiveValidator(inputView?.text.toString())) dlg.dismiss()
    }

    private fun onNegativeClick(dlg: AlertDialog, view: View) {
        if (negativeValidator(inputView?.text.toString())) dlg.dismiss()
    }

    companion object {
        /**
         * isCancelable is set on the fragment itself, while cancelOnTouch is applied to the dialog
         * in onStart; text defaults to an empty field.
         */
        fun create(title: String, message: String, hint: String, positiveButton: String, negativeButton: String?, cancelable: Boolean, cancelOnTouch: Boolean, text: String = ""): TextInputDialog {
            val dialog = TextInputDialog()
            dialog.putArguments(title, message, hint, positiveButton, negativeButton, cancelable, cancelOnTouch, text)
            dialog.isCancelable = cancelable
            return dialog
        }

        /** The name DrawMenuController calls create by. */
        fun newInstance(title: String, message: String, hint: String, positiveButton: String, negativeButton: String?, cancelable: Boolean, cancelOnTouch: Boolean, text: String = "") =
            create(title, message, hint, positiveButton, negativeButton, cancelable, cancelOnTouch, text)
    }

    /**
     * Every read goes through requireArguments, which throws if the fragment was not built by
     * create or newInstance.
     */
    val args: Bundle
        get() = requireArguments()
}
