/*
 * Shows a start-up choice that cannot be cancelled: reopen the last project or pick another one.
 * The two buttons from the inflated layout go to handlers that either call
 * ProjectDb.createDefaultProject and dismiss, or open an OpenProjectDialog whose dismiss callback
 * also closes this dialog. Whenever this dialog is dismissed with no current project, the host
 * activity is finished, so the app does not continue without one.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.project.ProjectDb
import app.storage.Settings
import np.com.softwel.nwash_wq.R

class OpenProjectDialogFragment : DialogFragment() {

    lateinit var btnOpenPrevious: Button;
    lateinit var btnOpenOther: Button;


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)

        val inflater: LayoutInflater = requireActivity().layoutInflater;

        val dialogView: View = inflater.inflate(R.layout.dialog_open_project_option, null, false)

        btnOpenPrevious = dialogView.findViewById(R.id.btnOpenPrevious)
        btnOpenOther = dialogView.findViewById(R.id.btnOpenOther)

        builder.setTitle(R.string.app_name)
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setView(dialogView)
        // With both the back key and outside touches blocked, the two buttons are the only ways to
        // close the dialog.
        builder.setCancelable(false)

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        // Set text for open previous button
        btnOpenPrevious.text = requireContext().getString(R.string.open_previous_project, Settings.lastProjectName())

        btnOpenPrevious.setOnClickListener { view -> onOpenPreviousClick(dialog, view) }
        btnOpenOther.setOnClickListener { view -> onOpenOtherClick(this, dialog, view) }

        return dialog
    }

    private fun onOpenPreviousClick(dialog: AlertDialog, view: View) {
        ProjectDb.createDefaultProject();

        dialog.dismiss();
    }

    private fun onOpenOtherClick(fragment: OpenProjectDialogFragment, dialog: AlertDialog, view: View) {
        val projDialog = OpenProjectDialog();
        projDialog.dismissCallback = {
            dialog.dismiss()
        }
        val supportFragmentManager = fragment.requireActivity().supportFragmentManager;

        projDialog.show(supportFragmentManager, null);
    }


    override fun onDismiss(dialog: DialogInterface) {
            // Runs on every dismissal, including the one that the nested dialog's callback
            // triggers; if no project is open by then, the activity is closed.
            if (ProjectDb.current == null)
                activity?.finish()

            super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
