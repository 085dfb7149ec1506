/*
 * Copies files the user picked, read through the ContentResolver. Each import entry point first
 * calls queue. If the map screen is still starting, the file is only parked, and ProjectLoadTask
 * later runs copyProject or copyArchive on it. Otherwise the copy happens at once and
 * ProjectDb.openProject opens the result. Names come from freeProjectName, so an import never
 * replaces an existing .swm2.
 */
package app.project

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.storage.getActiveTemplatesFolder
import app.storage.getImportFolder
import app.storage.getPhotosFolder
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Copies files into the app's folders: templates, project files (.swm2, .swmaps) and project
 * archives (.swmz: a zip of the project's .swm2 and its photos). An imported project is opened; one
 * that reaches the map screen before its start-up is done waits in the Import folder, where the
 * start-up (ProjectIndex, ProjectLoadTask) takes it in and opens it.
 */
object FileCopier {

    fun copy(src: File, dst: File) {
        // Overwrites dst if it exists; use closes both streams.
        src.inputStream().use { input -> dst.outputStream().use { input.copyTo(it) } }
    }

    fun installTemplate(ctx: Context, uri: Uri) {
        // Keeps the source file name, so a template of the same name is replaced; if the stream
        // can't be opened, nothing is written.
        val name = fileName(uri)
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val folder = getActiveTemplatesFolder()
            folder.mkdirs()
            File(folder, name).outputStream().use { input.copyTo(it) }
        }
    }

    /** Copies a project file into the projects folder, under a name not taken yet, and opens it. */
    fun importProject(ctx: Context, uri: Uri) {
        // A queued file is opened later by the start-up, so nothing is opened or reported here.
        if (queue(ctx, uri)) return
        // An unreadable file ends the import without any message.
        val name = copyProject(ctx, uri) ?: return
        ProjectDb.openProject(name)
        Toast.makeText(ctx, "Imported project '$name'", Toast.LENGTH_SHORT).show()
    }

    /** Unpacks a project archive (see copyArchive) and opens the project. */
    fun importProjectArchive(ctx: Context, uri: Uri) {
        if (queue(ctx, uri)) return
        val name = copyArchive(ctx, uri)
        // Null covers both an unreadable file and an archive without a .swm2 entry.
        if (name == null) {
            Toast.makeText(ctx, "Invalid Project File", Toast.LENGTH_SHORT).show()
            return
        }
        ProjectDb.openProject(name)
        Toast.makeText(ctx, "Imported project '$name'", Toast.LENGTH_SHORT).show()
    }

    /** The project name the copy got, null if the file cannot be read. */
    internal fun copyProject(ctx: Context, uri: Uri): String? {
        // The extension is dropped and the copy is always saved as .swm2. So "survey.swmaps"
        // becomes survey.swm2, or "survey (2).swm2" if survey.swm2 exists. The name is chosen
        // before the stream is opened.
        val name = freeProjectName(File(fileName(uri)).nameWithoutExtension)
        val input = ctx.contentResolver.openInputStream(uri) ?: return null
        input.use { writeProject(it, name) }
        return name
    }

    /**
     * Its first .swm2 entry becomes a project named after the archive, and the other files go to
     * the photos folder (existing photos are kept). Null if the archive holds no project.
     */
    internal fun copyArchive(ctx: Context, uri: Uri): String? {
        val name = freeProjectName(File(fileName(uri)).nameWithoutExtension)
        var found = false
        val input = ctx.contentResolver.openInputStream(uri) ?: return null
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Only the last path part is kept, so the entry "data/Photos/a.jpg" is written as
                // a.jpg in the photos folder.
                val entryName = File(entry.name).name
                if (!entry.isDirectory && entryName.isNotEmpty()) {
                    // Only the first .swm2 entry becomes the project. Any later .swm2 entry falls
                    // to the else branch and is stored like a photo.
                    if (entryName.lowercase().endsWith(".swm2") && !found) {
                        writeProject(zip, name)
                        found = true
                    } else {
                        val photo = File(getPhotosFolder(), entryName)
                        // A photo already on disk is kept; the entry's unread data is skipped when
                        // nextEntry is called.
                        if (!photo.exists()) {
                            getPhotosFolder().mkdirs()
                            photo.outputStream().use { zip.copyTo(it) }
                        }
                    }
                }
                entry = zip.nextEntry
            }
        }
        // Without a project entry the result is null, but photos already written stay in the
        // photos folder.
        return if (found) name else null
    }

    /** True when the file was put in the Import folder for the map screen's start-up to take in. */
    private fun queue(ctx: Context, uri: Uri): Boolean {
        // Queues only while MapsActivity has not finished its start-up; in any other context the
        // caller imports at once.
        if (ctx !is MapsActivity || ctx.startupDone) return false
        val input = ctx.contentResolver.openInputStream(uri) ?: return false
        getImportFolder().mkdirs()
        // Keeps the original file name, so an earlier queued file of the same name is overwritten;
        // ProjectIndex later finds it by its extension.
        input.use { File(getImportFolder(), fileName(uri)).outputStream().use { out -> it.copyTo(out) } }
        return true
    }

    private fun writeProject(input: InputStream, name: String) {
        getProjectsFolder().mkdirs()
        // Replaces any file of this name; callers pass a name chosen by freeProjectName.
        File(getProjectsFolder(), "$name.swm2").outputStream().use { input.copyTo(it) }
    }

    /** The name, or "name (2)", "name (3)", ... when a project of that name exists. */
    fun freeProjectName(name: String): String {
        // A blank name becomes "Project". With site.swm2 and "site (2).swm2" present, "site"
        // yields "site (3)".
        val base = name.ifBlank { "Project" }
        var candidate = base
        var i = 2
        while (File(getProjectsFolder(), "$candidate.swm2").exists()) {
            candidate = "$base ($i)"
            i++
        }
        return candidate
    }

    private fun fileName(uri: Uri): String {
        // Keeps only the text after the last slash, so the segment "Download/a.swmz" gives
        // "a.swmz"; a URI without path segments gives "Project".
        return uri.lastPathSegment?.substringAfterLast('/') ?: "Project"
    }
}
