/*
 * Writes shapefiles for each chosen layer, in 2D, 3D or both, through LayerExporter, which returns
 * the names of the files it made in the export folder; photo points and track lines are added the
 * same way when asked. The collected names, with fields.txt and a .cpg per .dbf, are cut down to
 * files that exist and zipped by ExportTask.zip together with the photo and media files. The
 * generated files are then deleted, leaving only the zip.
 */
package np.com.softwel.nwash_wq.exports.shapefile

import android.app.Activity
import app.shapefile.LayerExporter
import app.shapefile.LayerInfoWriter
import app.storage.getExportFolder
import np.com.softwel.nwash_wq.exports.ExportTask
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shapefile export: a 2D and/or 3D shapefile per chosen layer (LayerExporter), photos and tracks
 * when asked, and fields.txt (LayerInfoWriter: each layer's attribute names with their .dbf
 * field names), zipped into <name>.zip in the export folder with the photo and media files under
 * Photos/.
 */
object ShapeFileExportService {

    /**
     * Used only by this object's export, share and isExporting.
     */
    private val busy = AtomicBoolean(false)

    fun isExporting(): Boolean = busy.get()

    fun export(activity: Activity, name: String, photos: Boolean, tracks: Boolean, media: Boolean,
               twoD: Boolean, threeD: Boolean, layers: ArrayList<String>) {
        ExportTask.run(activity, false, "application/zip", busy) { write(name, photos, tracks, media, twoD, threeD, layers) }
    }

    fun share(activity: Activity, name: String, photos: Boolean, tracks: Boolean, media: Boolean,
              twoD: Boolean, threeD: Boolean, layers: ArrayList<String>) {
        ExportTask.run(activity, true, "application/zip", busy) { write(name, photos, tracks, media, twoD, threeD, layers) }
    }

    private fun write(name: String, photos: Boolean, tracks: Boolean, media: Boolean,
                      twoD: Boolean, threeD: Boolean, layerNames: List<String>): File {
        val folder = getExportFolder()
        val layers = ExportTask.layers(layerNames)
        val names = ArrayList<String>()
        // Turns the flags into is2D values: both set gives [true, false], only threeD gives
        // [false], and neither gives an empty list, so no layer or track shapefiles are written,
        // though fields.txt still is.
        val dimensions = listOf(true to twoD, false to threeD).filter { it.second }.map { it.first }
        val info = LayerInfoWriter()
        for (layer in layers) {
            for (is2D in dimensions) {
                names.addAll(LayerExporter.exportLayer(layer, is2D))
            }
            info.appendLayer(layer)
        }
        if (photos) names.addAll(LayerExporter.exportPoints())
        if (tracks) {
            for (is2D in dimensions) {
                names.addAll(LayerExporter.exportLines(is2D))
            }
        }
        // fields.txt is written only when at least one layer was chosen.
        if (layers.isNotEmpty()) {
            info.writeTo(File(folder, "fields.txt"))
            names.add("fields.txt")
        }
        // DbfWriter names the text encoding in a .cpg beside each .dbf
        names.addAll(names.filter { it.endsWith(".dbf") }.map { it.removeSuffix(".dbf") + ".cpg" })
        // Drops names whose file was never written, such as a .cpg with no file beside its .dbf.
        val files = names.map { File(folder, it) }.filter { it.isFile }
        val attached = (if (photos) ExportTask.photoFiles() else emptyList()) +
                (if (media) ExportTask.mediaFiles(layers) else emptyList())
        val zip = ExportTask.zip(File(folder, ExportTask.fileName(name) + ".zip"), files, attached)
        // Only the generated files are deleted; the attached photo and media files are not in this
        // list and stay where they are.
        files.forEach { it.delete() }
        return zip
    }
}
