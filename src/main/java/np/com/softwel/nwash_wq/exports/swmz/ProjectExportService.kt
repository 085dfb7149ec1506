/*
 * Writes the open project's archive through ProjectArchiver.writeArchive inside ExportTask.run,
 * with the zip MIME type and the share flag off.
 */
package np.com.softwel.nwash_wq.exports.swmz

import android.app.Activity
import app.project.ProjectArchiver
import np.com.softwel.nwash_wq.exports.ExportTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exports the open project (name: its title, for the caller) as its .swmz archive in the export
 * folder and tells the user where it is.
 */
object ProjectExportService {

    /**
     * Handed to ExportTask.run and read by isExporting; it belongs to this service alone.
     */
    private val busy = AtomicBoolean(false)

    fun isExporting(): Boolean = busy.get()

    fun startExport(activity: Activity, name: String) {
        ExportTask.run(activity, false, "application/zip", busy) { ProjectArchiver.writeArchive() }
    }
}
