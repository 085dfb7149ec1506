package np.com.softwel.nwash_wq.exports.csv

import android.app.Activity
import app.storage.getExportFolder
import export.CsvExport
import np.com.softwel.nwash_wq.exports.ExportTask
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CSV export: one CSV file per chosen layer (CsvExport), the photos and the tracks when asked,
 * zipped into <name>.zip in the export folder with the photo and media files under Photos/.
 */
object CsvExportService {

    private val busy = AtomicBoolean(false)

    fun export(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, layers: MutableList<String>) {
        ExportTask.run(activity, false, "application/zip", busy) { write(name, media, tracks, photos, layers) }
    }

    fun share(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, layers: MutableList<String>) {
        ExportTask.run(activity, true, "application/zip", busy) { write(name, media, tracks, photos, layers) }
    }

    private fun write(name: String, media: Boolean, tracks: Boolean, photos: Boolean, layerNames: List<String>): File {
        val folder = getExportFolder()
        val layers = ExportTask.layers(layerNames)
        val files = ArrayList<File>()
        for (layer in layers) {
            files.add(File(folder, CsvExport.exportLayer(layer)))
        }
        if (photos) files.add(File(folder, CsvExport.exportPhotos()))
        if (tracks) files.add(File(folder, CsvExport.exportTracks()))
        val attached = (if (photos) ExportTask.photoFiles() else emptyList()) +
                (if (media) ExportTask.mediaFiles(layers) else emptyList())
        val zip = ExportTask.zip(File(folder, ExportTask.fileName(name) + ".zip"), files, attached)
        files.forEach { it.delete() }
        return zip
    }
}
