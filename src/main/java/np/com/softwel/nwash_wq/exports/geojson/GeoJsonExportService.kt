/*
 * Starts the GeoJSON export on ExportTask's executor, either saving the zip and toasting its path
 * or sending it with ACTION_SEND. Both paths run the same write, which plugs GeoJsonExport's
 * writers into ExportTask.zipLayers.
 */
package np.com.softwel.nwash_wq.exports.geojson

import android.app.Activity
import geojson.GeoJsonExport
import np.com.softwel.nwash_wq.exports.ExportTask
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GeoJSON export: one FeatureCollection per chosen layer (GeoJsonExport), the photos and the
 * tracks when asked, zipped into <name>.zip in the export folder with the photo and media files
 * under Photos/.
 */
object GeoJsonExportService {

    /**
     * Raised while a GeoJSON export runs; each format service keeps its own flag.
     */
    private val busy = AtomicBoolean(false)

    fun export(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, layers: ArrayList<String>) {
        ExportTask.run(activity, false, "application/zip", busy) { write(name, media, tracks, photos, layers) }
    }

    fun share(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, layers: ArrayList<String>) {
        ExportTask.run(activity, true, "application/zip", busy) { write(name, media, tracks, photos, layers) }
    }

    private fun write(name: String, media: Boolean, tracks: Boolean, photos: Boolean, layerNames: List<String>): File =
        ExportTask.zipLayers(name, media, tracks, photos, layerNames,
            { GeoJsonExport.exportLayerGeoJson(it) }, { GeoJsonExport.exportPhotosGeoJson() }, { GeoJsonExport.exportTracksGeoJson() })
}
