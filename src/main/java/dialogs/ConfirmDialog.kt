/*
 * Builds a confirmation AlertDialog whose title, message and button texts are passed in the
 * fragment's arguments bundle by the companion factories. When the dialog is shown, its buttons
 * get click handlers that dismiss it only if the matching condition lambda returns true, so a
 * caller can keep it open by returning false. A cancelable flag of false blocks the back key and
 * touches outside the dialog.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import np.com.softwel.nwash_wq.App

@Suppress("MemberVisibilityCanBePrivate")
class ConfirmDialog: DialogFragment() {

    /**
     * Both default to true, so a button dismisses the dialog unless a setter has replaced its
     * condition. The conditions are read at click time.
     */
    private var positiveCondition: () -> Boolean = { true }
    private var negativeCondition: () -> Boolean = { true }

    /**
     * Writes the keys that onCreateDialog reads back. A null negative text is stored as null.
     */
    private fun putArguments(title: String, message: String, positive_button: String, negative_button: String?, cancelable: Boolean) {
        val b = Bundle()
        b.putString("Title", title)
        b.putString("Message", message)
        b.putString("PositiveButton", positive_button)
        b.putString("NegativeButton", negative_button)
        b.putBoolean("Cancelable", cancelable)
        arguments = b
    }

    /**
     * Runs from the show listener, because the buttons exist only once the dialog is shown.
     * Replacing their click listeners skips AlertDialog's automatic dismiss.
     */
    private fun attachClickHandlers(dialog: AlertDialog, di: DialogInterface) {
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton.setOnClickListener {
            onPositiveClicked(dialog, it)
        }
        negativeButton.setOnClickListener {
            onNegativeClicked(dialog, it)
        }
    }

    private fun onPositiveClicked(dialog: AlertDialog, view: View) {
        // Returning false from the condition leaves the dialog open, for example so the user can
        // correct something first.
        if (positiveCondition()) {
            dialog.dismiss()
        }
    }

    private fun onNegativeClicked(dialog: AlertDialog, view: View) {
        if (negativeCondition()) {
            dialog.dismiss()
        }
    }

    fun setPositiveCondition(condition: () -> Boolean) {
        positiveCondition = condition
    }

    fun setNegativeCondition(condition: () -> Boolean) {
        negativeCondition = condition
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        // Requires arguments from one of the factories. A ConfirmDialog created directly, without
        // them, throws here.
        val args = arguments!!
        builder.setTitle(args.getString("Title"))
        builder.setMessage(args.getString("Message"))
        // Button clicks are handled in the show listener, where the conditions decide about dismissing
        builder.setPositiveButton(args.getString("PositiveButton"), null)
        builder.setNegativeButton(args.getString("NegativeButton"), null)
        // The builder is cancelable by default, so only false needs applying. It blocks the back
        // key and outside touches. DialogFragment applies its own flag to the dialog it shows, so
        // that flag is set too.
        if (!args.getBoolean("Cancelable")) {
            builder.setCancelable(false)
            isCancelable = false
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            attachClickHandlers(dialog, it)
        }
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        /**
         * Resolves the string resources through App.AppContext now, so the bundle holds only text.
         * When negative_button is null, the stored negative text is an empty string, not null as
         * in createWithText.
         */
        fun create(title: Int,
                   message: Int,
                   positive_button: Int,
                   negative_button: Int? = null,
                   cancelable: Boolean = true): ConfirmDialog {
            val d = ConfirmDialog()
            var negative_text = ""
            if (negative_button != null) {
                negative_text = App.AppContext.getString(negative_button)
            }
            val title_text = App.AppContext.getString(title)
            val message_text = App.AppContext.getString(message)
            val positive_text = App.AppContext.getString(positive_button)
            d.putArguments(title_text, message_text, positive_text, negative_text, cancelable)
            return d
        }

        /** The name RecordPointFragment, LineAttributeFragment and DrawMenuController call create by. */
        fun newInstance(title: Int, message: Int, positive_button: Int, negative_button: Int? = null, cancelable: Boolean = true) =
            create(title, message, positive_button, negative_button, cancelable)

        /**
         * Stores the given texts unchanged, including a null negative text.
         */
        fun createWithText(title: String,
                           message: String,
                           positive_button: String,
                           negative_button: String? = null,
                           cancelable: Boolean = true): ConfirmDialog {
            val d = ConfirmDialog()
            d.putArguments(title, message, positive_button, negative_button, cancelable)
            return d
        }

    }
}
