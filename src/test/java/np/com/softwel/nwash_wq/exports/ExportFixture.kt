/*
 * Builds the export tests' project in a fixed order. The executor is set first, the photos folder
 * is created, and the "Survey" project is opened before anything is saved, since every save goes
 * into the open project. After that come the three geometry layers with their attributes and
 * values, one track and one photo, with photo files written on disk. closeProject is the matching
 * teardown.
 */
package np.com.softwel.nwash_wq.exports

import app.model.Attachment
import app.model.AttachmentSaver
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.model.MediaType
import app.model.Symbol
import app.photo.Photo
import app.project.ProjectDb
import app.storage.getPhotosFolder
import java.io.File
import java.util.concurrent.Executor

/**
 * The small project the export tests write: point, line and polygon layers with attributes and
 * a photo attribute, a track and a photo. Export jobs run at once on the calling thread.
 */
object ExportFixture {

    fun createProject() {
        // Each task runs inline on the caller, so an export has finished by the time the test's
        // next line checks its output.
        ExportTask.executor = Executor { it.run() }
        // The folder must exist before w1.jpg and ph1.jpg are written into it.
        getPhotosFolder().mkdirs()
        ProjectDb.openProject("Survey")
        val wells = layer("Wells", GeometryType.POINT)
        Attachment("depth", wells.uuid, "Depth", MediaType.NUMERIC).save()
        // The note attribute's label and W1's note value both contain commas.
        Attachment("note", wells.uuid, "Note, free", MediaType.TEXT).save()
        Attachment("pic", wells.uuid, "Picture", MediaType.PHOTO).save()
        feature(wells, "W1", listOf(Triple(27.7, 85.3, 1300.0)), mapOf("depth" to "12.5", "note" to "deep, clean", "pic" to "w1.jpg"))
        // W2 stores only a depth, so its note and picture are absent.
        feature(wells, "W2", listOf(Triple(27.71, 85.31, 1310.0)), mapOf("depth" to "8"))
        File(getPhotosFolder(), "w1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        feature(layer("Pipes", GeometryType.LINE), "P1",
            listOf(Triple(27.7, 85.3, 1300.0), Triple(27.701, 85.301, 1301.0), Triple(27.702, 85.3, 1302.0)), mapOf())
        // The polygon is given three distinct vertices; the first is not repeated at the end.
        feature(layer("Parcels", GeometryType.POLYGON), "A1",
            listOf(Triple(27.7, 85.3, 0.0), Triple(27.7, 85.301, 0.0), Triple(27.701, 85.301, 0.0)), mapOf())
        // 0xffff0000 as an Int is -65536, opaque red in ARGB.
        val track = MediaCounter("t1", "Walk", "morning", 0xffff0000.toInt())
        track.save()
        track.addPoint(point(27.7, 85.3, 1300.0))
        track.addPoint(point(27.71, 85.3, 1301.0))
        // The photo lies between the features, at 27.705, 85.305, and its file is written just
        // after.
        Photo("ph1", 27.705, 85.305, 1305.0, "tap", 1000L, 1000L, 1, "ph1.jpg").saveToDb()
        File(getPhotosFolder(), "ph1.jpg").writeBytes(byteArrayOf(4, 5, 6))
    }

    fun closeProject() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    private fun point(lat: Double, lon: Double, elv: Double) = FeaturePoint(
        uuid = "", fid = "", seq = 0, lat = lat, lon = lon, elv = elv, orthoHt = 0.0, time = 0L,
        startTime = 0L, instrumentHt = 0.0, fixQuality = 1, speed = 0.0, snapId = "", additionalData = "")

    private fun layer(name: String, type: GeometryType): Layer {
        val l = Layer.create(name, type, Symbol.defaultSymbol(), false)
        Layer.add(l)
        return l
    }

    /**
     * The feature is saved before points are added so that its uuid exists. Points keep the list's
     * order, remarks become "r <name>", and every value is stored as "TEXT", the numeric depth
     * included.
     */
    private fun feature(layer: Layer, name: String, points: List<Triple<Double, Double, Double>>, values: Map<String, String>) {
        val f = Feature(layerId = layer.uuid, name = name, remarks = "r $name")
        f.save()
        points.forEach { f.addPoint(point(it.first, it.second, it.third)) }
        values.forEach { (k, v) -> AttachmentSaver(f.uuid, k, "TEXT", v).save() }
    }
}
