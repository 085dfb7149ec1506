/*
 * Copies legacy data from sourceDir into the app's folders on a background thread, while a
 * non-cancelable progress dialog blocks the UI, then calls onComplete on the main thread.
 * onPreExecute shows the dialog, doInBackground runs migrate, and onPostExecute dismisses the
 * dialog. progressDialog is shared between these callbacks and only exists once onPreExecute has
 * run. The context must still be reachable when the task starts, because the weak reference is
 * unwrapped with !!.
 */
package app.storage

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class MigrateDataTask(
    private val sourceDir: File,
    private val contextRef: WeakReference<Context>,
    private val deleteFiles: Boolean
): AsyncTask<Unit, Unit, Unit>() {
    /**
     * Set in onPreExecute and dismissed in onPostExecute; because it is lateinit, reading it
     * before the task starts throws.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Runs on the main thread after the dialog is dismissed, even when migration stopped on an
     * exception; by default it does nothing.
     */
    var onComplete: () -> Unit = {}

    override fun onPreExecute() {
        progressDialog = ProgressDialog(contextRef.get()!!).apply {
            setTitle("Migrating Data")
            setMessage("Please Wait...")
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }

        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Unit?) {
        migrate()
    }

    override fun onPostExecute(result: Unit?) {
        progressDialog.dismiss()

        onComplete()
    }

    /**
     * Steps run in a fixed order: plain folders, then Photos, then project files, then the two
     * settings files. Any exception stops every later step and is only printed, so the data can be
     * left partly migrated.
     */
    private fun migrate() {
        try {
            val mapsDir = File(sourceDir, "Maps")
            val photosDir = File(sourceDir, "Photos")
            val templatesDir = File(sourceDir, "Templates")
            val geoidsDir = File(sourceDir, "Geoids")
            val rawDataDir = File(sourceDir, "RawData")
            val exportDir = File(sourceDir, "Export")
            val tempDir = File(sourceDir, "Temp")
            val photosBackupDir = File(sourceDir, "Photos.backup")

            // Photos is left out here because it gets its own step below that never deletes it.
            val dirs = arrayOf(mapsDir, templatesDir, geoidsDir, rawDataDir, exportDir, tempDir)
            dirs.forEach { dir ->
                if (dir.exists()) {
                    val targetDirName = dir.name
                    val targetDir = File(getAppFolder(), targetDirName)

                    // Overwrite is on, so files already in the target with the same name are
                    // replaced.
                    dir.copyRecursively(targetDir, true)

                    if (deleteFiles) {
                        dir.deleteRecursively()
                    }
                    else {
                        // Without deleteFiles, the source stays next to its copy under a ".backup"
                        // suffix, so Maps becomes Maps.backup.
                        dir.renameTo(File("${dir.absolutePath}.backup"))
                    }
                }
            }

            // Photos are always kept as a backup, even when deleteFiles is set
            if (photosDir.exists()) {
                val targetDirName = photosDir.name
                val targetDir = File(getAppFolder(), targetDirName)

                photosDir.copyRecursively(targetDir, true)
                photosDir.renameTo(photosBackupDir)
            }

            val projectsDir = File(sourceDir, "Projects")
            if (projectsDir.exists()) {
                // Only project files whose names end in "swm2" are migrated
                val projectFiles = projectsDir.listFiles { file, name -> name.lowercase(Locale.getDefault()).endsWith("swm2") }!!
                // The name match is case-insensitive, so "Job.SWM2" is included. Each file is
                // copied, then renamed in place to "<name>.backup" whatever deleteFiles says. If
                // listFiles returns null, the !! throws, and the settings step is skipped.
                projectFiles.forEach { projectFile ->
                    val targetProjectFile = File(getProjectsFolder(), projectFile.name)
                    val backupProjectFile = File(projectsDir, "${projectFile.name}.backup")

                    projectFile.copyTo(targetProjectFile, true)
                    projectFile.renameTo(backupProjectFile)
                }
            }

            val settingsFiles = arrayOf(
                File(sourceDir, "device_settings.dat"),
                File(sourceDir, "instrument_profiles.dat")
            )
            settingsFiles.forEach { settingsFile ->
                if (settingsFile.exists()) {
                    val targetSettingsFile = File(getAppFolder(), settingsFile.name)

                    settingsFile.copyTo(targetSettingsFile, true)

                    // Settings files follow the same delete-or-backup rule as the plain folders.
                    if (deleteFiles) {
                        settingsFile.delete()
                    }
                    else {
                        settingsFile.renameTo(File("${settingsFile.absolutePath}.backup"))
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
