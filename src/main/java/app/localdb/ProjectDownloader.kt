/*
 * Starts a download for one project code. It appends the code to the download URL and passes that
 * URL, a name made of the code plus _wq, and a weakly held context to MapDownloadTask.
 */
package app.localdb

import android.content.Context
import java.lang.ref.WeakReference

class ProjectDownloader(context: Context, projectCode: String) {

    private val contextRef: WeakReference<Context> = WeakReference(context)
    private val projectCode: String = projectCode

    fun downloadProject() {
        val downloadTask = MapDownloadTask(this.contextRef, getDownloadUrl() + this.projectCode, projectCode + "_wq")
        downloadTask.execute()
    }

    fun getDownloadUrl(): String {
        return baseUrl + "waterquality/download_project_v2?projectCode="
    }
}
