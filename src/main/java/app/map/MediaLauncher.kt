/*
 * Resolves a path relative to the photos folder and hands the file to an app that views its MIME
 * type. Read access is granted for a FileProvider content URI.
 */
package app.map

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.storage.getPhotosFolder
import app.storage.showToast
import java.io.File

/**
 * Opens a media file of the photos folder (photo, video or audio) in an external viewer, through
 * the app's FileProvider.
 */
object MediaLauncher {
    fun launch(context: Context, path: String) {
        val file = File(getPhotosFolder(), path)
        // A blank path is rejected as well, because File(folder, "") names the photos folder
        // itself, which exists.
        if (path.isBlank() || !file.exists()) {
            context.showToast("No media file")
            return
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, type)
        context.startActivity(intent)
    }
}
