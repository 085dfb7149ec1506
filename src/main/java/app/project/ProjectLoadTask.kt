package app.project

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask

/**
 * Imports the files queued in the Import folder (ProjectIndex) one after the other, deleting each
 * once imported; the last one imported stays open. Then calls onLoaded with the open project's
 * name.
 */
class ProjectLoadTask(
    private val activity: Activity,
    private val onLoaded: (projectName: String) -> Unit,
) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit?) {}

    override fun onPostExecute(result: Unit?) {
        for (file in ProjectIndex.queuedFiles()) {
            try {
                if (file.name.lowercase().endsWith(".swmz")) {
                    FileCopier.importProjectArchive(activity, Uri.fromFile(file))
                } else {
                    FileCopier.importProject(activity, Uri.fromFile(file))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            file.delete()
        }
        onLoaded(ProjectDb.currentProjectName)
    }
}
