/*
 * Runs an export job on a single background thread and reports its file back on the main thread.
 * It also offers the helpers the format services build their jobs from: resolving layer names,
 * gathering photo and media files, zipping, and turning a typed name into a file name. A service
 * calls run with its own busy flag and a job. That job usually calls zipLayers, which writes
 * per-layer files through callbacks, zips them with the media and deletes the loose files.
 */
package np.com.softwel.nwash_wq.exports

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import app.model.Layer
import app.model.MediaType
import app.photo.Photo
import app.storage.getExportFolder
import app.storage.getPhotosFolder
import np.com.softwel.nwash_wq.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What the export services share: the job runs off the main thread and writes one file in the
 * export folder; then the user is told its path, or it is shared through the app's FileProvider
 * with ACTION_SEND.
 */
object ExportTask {

    /**
     * A single thread means export jobs from all services run one after another, in the order they
     * were submitted.
     */
    var executor: Executor = Executors.newSingleThreadExecutor()

    fun run(activity: Activity, share: Boolean, mimeType: String, busy: AtomicBoolean, job: () -> File) {
        // busy is raised before the job is queued and lowered in finally, even when the job
        // throws.
        busy.set(true)
        executor.execute {
            // Any exception becomes a null result, which shows the export-failed toast. mkdirs
            // makes sure the export folder exists before the job writes into it.
            val result = try {
                getExportFolder().mkdirs()
                job()
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            } finally {
                busy.set(false)
            }
            // Toasts and startActivity must run on the main thread, hence runOnUiThread.
            activity.runOnUiThread {
                when {
                    result == null ->
                        Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_SHORT).show()
                    share -> shareFile(activity, result, mimeType)
                    else -> Toast.makeText(activity, activity.getString(R.string.exported_to, result.absolutePath),
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun shareFile(activity: Activity, file: File, mimeType: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = mimeType
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Exported From " + activity.getString(R.string.app_name))
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws. The read grant lets the receiving app open the file.
        shareIntent.putExtra(Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file))
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(shareIntent)
    }

    /** The layers of the open project with these names, in the given order. */
    fun layers(names: List<String>): List<Layer> = names.distinct().mapNotNull { Layer.findByName(it) }

    /** The existing files of the photos table. */
    fun photoFiles(): List<File> =
        Photo.loadAll().map { File(getPhotosFolder(), it.PhotoFileName) }.filter { it.isFile }

    /** The existing photo, video and audio files that the features of these layers hold. */
    fun mediaFiles(layers: List<Layer>): List<File> {
        // Only attachment keys of a media type are read. Each feature stores a file name as the
        // attribute value, which is resolved in the photos folder.
        val media = setOf(MediaType.PHOTO, MediaType.VIDEO, MediaType.AUDIO)
        // The LinkedHashSet keeps a file referenced by several features only once, in first-seen
        // order; files that do not exist are dropped at the end.
        val out = LinkedHashSet<File>()
        for (layer in layers) {
            val keys = layer.attachments.filter { it.type in media }.map { it.key }
            if (keys.isEmpty()) continue
            for (feature in layer.features) {
                val values = feature.attributes
                for (key in keys) {
                    val name = values[key]?.value
                    if (!name.isNullOrEmpty()) out.add(File(getPhotosFolder(), name))
                }
            }
        }
        return out.filter { it.isFile }
    }

    /**
     * Writes one file per chosen layer, the photos and the tracks files when asked, and zips them
     * into <name>.zip in the export folder with the photo and media files under Photos/.
     */
    fun zipLayers(name: String, media: Boolean, tracks: Boolean, photos: Boolean, layerNames: List<String>,
                  layerFile: (Layer) -> String, photosFile: () -> String, tracksFile: () -> String): File {
        // Each callback writes its file into the export folder and returns its name. Those loose
        // files are deleted after zipping, and only the zip is kept.
        val folder = getExportFolder()
        val layers = layers(layerNames)
        val files = ArrayList<File>()
        for (layer in layers) {
            files.add(File(folder, layerFile(layer)))
        }
        if (photos) files.add(File(folder, photosFile()))
        if (tracks) files.add(File(folder, tracksFile()))
        // Photos from the table and media files may name the same file; zip writes one entry per
        // path.
        val attached = (if (photos) photoFiles() else emptyList()) +
                (if (media) mediaFiles(layers) else emptyList())
        val zip = zip(File(folder, fileName(name) + ".zip"), files, attached)
        files.forEach { it.delete() }
        return zip
    }

    /** Zips the files (at the root) and the media files (under folder/) into target. */
    fun zip(target: File, files: List<File>, media: List<File> = emptyList(), folder: String = "Photos"): File {
        // use closes the stream even if copying a file fails.
        ZipOutputStream(FileOutputStream(target)).use { zip ->
            val names = HashSet<String>()
            for (file in files) {
                // An entry name already written is skipped, so the first file with a given name
                // wins.
                if (names.add(file.name)) add(zip, file, file.name)
            }
            for (file in media) {
                if (names.add("$folder/${file.name}")) add(zip, file, "$folder/${file.name}")
            }
        }
        return target
    }

    fun add(zip: ZipOutputStream, file: File, entryName: String) {
        zip.putNextEntry(ZipEntry(entryName))
        FileInputStream(file).use { it.copyTo(zip) }
        // Each entry is closed before the next putNextEntry starts another.
        zip.closeEntry()
    }

    /** A name usable as a file name: characters that file systems refuse become underscores. */
    fun fileName(name: String): String = name.trim().replace("[\\\\/:*?\"<>|]".toRegex(), "_").ifEmpty { "export" }
}
