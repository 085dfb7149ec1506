/*
 * Builds a plain About dialog by inflating the dialog_about layout into an AlertDialog whose only
 * button, Close, has no listener, so pressing it just dismisses the dialog.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.project.ProjectDb
import np.com.softwel.nwash_wq.R

class AboutDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_about, null, false)
        // Both names are read through safe calls, so when no project is open they are null rather
        // than throwing.
        val templateName: String? = ProjectDb.current?.templateName
        val authorName: String? = ProjectDb.current?.templateAuthor

        // The template message is built but not shown
        if (!templateName.isNullOrEmpty()) {
            val builderMessage = "Using Template $templateName"
            val hasAuthor = !authorName.isNullOrEmpty()
        }

        builder.setView(dialogView)

        builder.setPositiveButton("Close", null)

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
