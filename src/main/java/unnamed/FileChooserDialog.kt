/*
 * Builds a fresh file list, name field and single-choice list each time the dialog is created.
 * Picking a row fills the name field. The positive button calls onChosen with the typed name and
 * the checked file, and closes the dialog only when onChosen returns true. newInstance must supply
 * the folders, extensions and callback before the dialog is shown.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import np.com.softwel.nwash_wq.R
import java.io.File

/**
 * Lists the files with the given extensions in the given folders (and their subfolders). The
 * user picks one and names the layer (the file name by default); the positive button hands both
 * to onChosen, which returns true to close the dialog.
 */
class FileChooserDialog : DialogFragment() {

    private var title = ""
    private var positive = ""
    private var negative = ""
    private var folders: List<File> = emptyList()
    private var extensions: List<String> = emptyList()
    /**
     * The default rejects every choice, so the dialog would stay open.
     */
    private var onChosen: (String, File) -> Boolean = { _, _ -> false }

    /** The files found, in list order. */
    val files = ArrayList<File>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // Cleared because onCreateDialog can run again for the same fragment.
        files.clear()
        for (folder in folders) {
            // Each folder's files are sorted by lower-cased name and appended after the previous
            // folder's files; a file reached through two overlapping folders is listed only once.
            folder.walkTopDown()
                .filter { it.isFile && extensions.any { e -> it.extension.equals(e, ignoreCase = true) } }
                .sortedBy { it.name.lowercase() }
                .forEach { if (it !in files) files.add(it) }
        }
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        val nameText = EditText(ctx)
        nameText.setHint(R.string.layer_name)
        val list = ListView(ctx)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_single_choice, files.map { it.name })
        // Prefills the layer name, so roads.shp gives roads, which the user may still edit.
        list.setOnItemClickListener { _, _, position, _ -> nameText.setText(files[position].nameWithoutExtension) }
        layout.addView(nameText)
        // A height of 0 with a weight of 1 lets the list take the space left below the name field.
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(positive, null)
            .setNegativeButton(negative, null)
            .create()
        // The button listener is set here, after the dialog is shown, so that a click onChosen
        // rejects does not close the dialog the way AlertDialog's own listener would.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pos = list.checkedItemPosition
                // With nothing checked, the position falls outside files.indices and the click is
                // ignored.
                if (pos in files.indices && onChosen(nameText.text.toString(), files[pos])) dismiss()
            }
        }
        return dialog
    }

    companion object {
        fun newInstance(
            title: String,
            positive: String,
            negative: String,
            folders: MutableList<File>,
            extensions: ArrayList<String>,
            onChosen: (name: String, file: File) -> Boolean,
        ): DialogFragment {
            val dialog = FileChooserDialog()
            dialog.title = title
            dialog.positive = positive
            dialog.negative = negative
            dialog.folders = folders
            dialog.extensions = extensions
            dialog.onChosen = onChosen
            return dialog
        }
    }
}
