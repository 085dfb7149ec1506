/*
 * Called like a function with the loaded project's name, which is blank when none was loaded.
 */
package np.com.softwel.nwash_wq

import app.project.ProjectDb
import dialogs.OpenProjectDialogFragment
import java.lang.ref.WeakReference

/**
 * What MapsActivity does when ProjectLoadTask has taken in the queued project files: it opens the
 * loaded project, or lets the user choose one when none was loaded.
 */
class ProjectLoadedCallback(activity: MapsActivity) : (String) -> Unit {
    /**
     * Weak, so a pending load doesn't keep a destroyed activity alive; once the activity is
     * collected, invoke does nothing.
     */
    private val activityRef = WeakReference(activity)

    override fun invoke(projectName: String) {
        val activity = activityRef.get() ?: return
        if (activity.isFinishing) return
        if (projectName.isNotBlank()) {
            ProjectDb.openProject(projectName)
        } else if (ProjectDb.current == null) {
            activity.showDialogSafely(activity.supportFragmentManager, OpenProjectDialogFragment(), "")
        }
    }
}
