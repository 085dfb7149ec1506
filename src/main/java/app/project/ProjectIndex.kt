/*
 * Lists queued project files from the Import folder, sorted by name so imports run alphabetically;
 * a missing folder gives an empty list.
 */
package app.project

import app.storage.getImportFolder
import java.io.File

/**
 * Project files waiting in the Import folder (.swm2, .swmaps, .swmz), which ProjectLoadTask
 * imports when the app starts.
 */
object ProjectIndex {

    fun queuedFiles(): List<File> {
        val files = getImportFolder().listFiles { f ->
            val n = f.name.lowercase()
            f.isFile && (n.endsWith(".swm2") || n.endsWith(".swmaps") || n.endsWith(".swmz"))
        } ?: return emptyList()
        return files.sortedBy { it.name }
    }
}
