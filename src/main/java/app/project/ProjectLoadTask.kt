/*
 * Drains the Import queue off the main thread, sending .swmz files to FileCopier.copyArchive and
 * the rest to copyProject, then opens the result on the main thread.
 */
package app.project

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask

/**
 * Imports the files queued in the Import folder (ProjectIndex) in the background, deleting each
 * once copied, then opens the last project imported and calls onLoaded with the open project's
 * name.
 */
class ProjectLoadTask(
    private val activity: Activity,
    private val onLoaded: (projectName: String) -> Unit,
) : AsyncTask<Unit, Unit, String?>() {

    override fun doInBackground(vararg params: Unit?): String? {
        var last: String? = null
        for (file in ProjectIndex.queuedFiles()) {
            try {
                val uri = Uri.fromFile(file)
                val name = if (file.name.lowercase().endsWith(".swmz")) {
                    FileCopier.copyArchive(activity, uri)
                } else {
                    FileCopier.copyProject(activity, uri)
                }
                if (name != null) last = name
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Each file is deleted even when its import failed, so a bad file isn't tried again at
            // the next start.
            file.delete()
        }
        return last
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            // Opens only when some import succeeded; onLoaded still gets the current name
            // otherwise.
            ProjectDb.openProject(result)
        }
        onLoaded(ProjectDb.currentProjectName)
    }
}
