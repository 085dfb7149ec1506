/*
 * Builds a Google Earth document from the chosen layers and, when asked, from the saved photos and
 * tracks. The export and share entry points pass ExportTask.run a writer lambda, the MIME type and
 * this object's busy flag. write picks the container: a bare .kml stream, or a zip whose first
 * entry is doc.kml followed by the photo files. writeKml emits every layer style before any
 * folder, so each placemark's styleUrl points at a style already declared. geometry, style,
 * kmlColor, coordinates and text are small serializer helpers that writeKml calls in place.
 */
package np.com.softwel.nwash_wq.exports.kml

import android.app.Activity
import android.util.Xml
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.photo.Photo
import app.storage.getExportFolder
import app.storage.getPhotosFolder
import np.com.softwel.nwash_wq.exports.ExportTask
import org.xmlpull.v1.XmlSerializer
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * KML export: one folder per chosen layer (a placemark per feature with its remarks and
 * attributes), the photos and the tracks when asked. As KMZ, the KML is doc.kml in a zip that
 * also holds the photo files under files/, shown in the photo placemarks; as KML, it is the
 * plain <name>.kml.
 */
object KmzExportService {

    /**
     * Flag handed to every ExportTask.run call of this object and read by isExporting; KML and KMZ
     * runs share it, while each other export service keeps its own.
     */
    private val busy = AtomicBoolean(false)

    fun isExporting(): Boolean = busy.get()

    fun export(activity: Activity, name: String, photos: Boolean, tracks: Boolean, layers: ArrayList<String>, kml: Boolean) {
        // Export and share differ only in the boolean passed to ExportTask.run; the writer lambda
        // is the same, so both produce the same file.
        ExportTask.run(activity, false, mimeType(kml), busy) { write(name, photos, tracks, layers, kml) }
    }

    fun share(activity: Activity, name: String, photos: Boolean, tracks: Boolean, layers: ArrayList<String>, kml: Boolean) {
        ExportTask.run(activity, true, mimeType(kml), busy) { write(name, photos, tracks, layers, kml) }
    }

    private fun mimeType(kml: Boolean) =
        if (kml) "application/vnd.google-earth.kml+xml" else "application/vnd.google-earth.kmz"

    private fun write(name: String, photos: Boolean, tracks: Boolean, layerNames: List<String>, kml: Boolean): File {
        val layers = ExportTask.layers(layerNames)
        // In KML mode no photo files are copied and images is false, so photo placemarks carry
        // text only and never point at files that are not beside the document.
        if (kml) {
            val file = File(getExportFolder(), ExportTask.fileName(name) + ".kml")
            FileOutputStream(file).use { writeKml(it, name, layers, photos, tracks, false) }
            return file
        }
        val file = File(getExportFolder(), ExportTask.fileName(name) + ".kmz")
        // doc.kml is written as the first entry, the photos follow in the same zip stream, and
        // leaving the use block finishes the archive.
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            // images is true here because the photos go into this zip under files/, the relative
            // path that the img tags use.
            writeKml(zip, name, layers, photos, tracks, true)
            zip.closeEntry()
            if (photos) {
                for (photo in ExportTask.photoFiles()) {
                    ExportTask.add(zip, photo, "files/${photo.name}")
                }
            }
        }
        return file
    }

    private fun writeKml(out: OutputStream, name: String, layers: List<Layer>, photos: Boolean, tracks: Boolean, images: Boolean) {
        val xml = Xml.newSerializer()
        xml.setOutput(out, "UTF-8")
        xml.startDocument("UTF-8", null)
        xml.startTag(null, "kml")
        xml.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2")
        xml.startTag(null, "Document")
        text(xml, "name", name)
        // Style ids come from the layer's index in this list, and the loop below walks the same
        // list in the same order, so layer 2's placemarks reference "#layer2" as declared here.
        layers.forEachIndexed { i, layer ->
            style(xml, "layer$i", layer.symbol.lineColor, layer.symbol.fillColor, layer.symbol.width)
        }
        layers.forEachIndexed { i, layer ->
            xml.startTag(null, "Folder")
            text(xml, "name", layer.name)
            val fields = layer.attachments
            for (feature in layer.features) {
                // A feature with no points is skipped entirely, which also keeps points[0] in
                // geometry from failing for a polygon.
                if (feature.points.isEmpty()) continue
                xml.startTag(null, "Placemark")
                text(xml, "name", feature.name)
                text(xml, "description", feature.remarks)
                text(xml, "styleUrl", "#layer$i")
                val values = feature.attributes
                xml.startTag(null, "ExtendedData")
                // Every field of the layer gets a Data element, with an empty value when the
                // feature lacks it, so all placemarks in a folder share one set of data names.
                for (field in fields) {
                    xml.startTag(null, "Data")
                    xml.attribute(null, "name", field.name)
                    text(xml, "value", values[field.key]?.value ?: "")
                    xml.endTag(null, "Data")
                }
                xml.endTag(null, "ExtendedData")
                geometry(xml, layer.geometryType, feature)
                xml.endTag(null, "Placemark")
            }
            xml.endTag(null, "Folder")
        }
        if (photos) {
            val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
            xml.startTag(null, "Folder")
            text(xml, "name", "Photos")
            for (photo in Photo.loadAll()) {
                xml.startTag(null, "Placemark")
                text(xml, "name", photo.PhotoFileName)
                // KML viewers render the description as HTML, so the line break and the image tag
                // show as markup there.
                var description = photo.Remarks + "<br/>" + df.format(Date(photo.time))
                // The image tag is added only in KMZ mode and only when the photo is on disk;
                // otherwise the description holds just the remarks and the time.
                if (images && File(getPhotosFolder(), photo.PhotoFileName).isFile) {
                    description += "<br/><img src=\"files/${photo.PhotoFileName}\" width=\"400\"/>"
                }
                text(xml, "description", description)
                xml.startTag(null, "Point")
                // KML orders each coordinate as longitude, latitude, elevation.
                text(xml, "coordinates", "${photo.lon},${photo.lat},${photo.elv}")
                xml.endTag(null, "Point")
                xml.endTag(null, "Placemark")
            }
            xml.endTag(null, "Folder")
        }
        if (tracks) {
            xml.startTag(null, "Folder")
            text(xml, "name", "Tracks")
            for (track in MediaCounter.all()) {
                val points = track.points
                // Tracks without points are left out, since a LineString needs coordinates.
                if (points.isEmpty()) continue
                xml.startTag(null, "Placemark")
                text(xml, "name", track.name)
                text(xml, "description", track.label)
                xml.startTag(null, "Style")
                xml.startTag(null, "LineStyle")
                // Each track carries its own inline style with its colour and a fixed width of 3,
                // instead of a shared layer style.
                text(xml, "color", kmlColor(track.color))
                text(xml, "width", "3")
                xml.endTag(null, "LineStyle")
                xml.endTag(null, "Style")
                xml.startTag(null, "LineString")
                text(xml, "coordinates", coordinates(points))
                xml.endTag(null, "LineString")
                xml.endTag(null, "Placemark")
            }
            xml.endTag(null, "Folder")
        }
        xml.endTag(null, "Document")
        xml.endTag(null, "kml")
        xml.endDocument()
        xml.flush()
    }

    /**
     * POINT keeps only the first point even if the feature has more; POLYGON repeats the first
     * point at the end, so a feature A, B, C becomes the closed ring A, B, C, A.
     */
    private fun geometry(xml: XmlSerializer, type: GeometryType, feature: Feature) {
        val points = feature.points
        when (type) {
            GeometryType.POINT -> {
                xml.startTag(null, "Point")
                text(xml, "coordinates", coordinates(points.take(1)))
                xml.endTag(null, "Point")
            }
            GeometryType.LINE -> {
                xml.startTag(null, "LineString")
                text(xml, "coordinates", coordinates(points))
                xml.endTag(null, "LineString")
            }
            GeometryType.POLYGON -> {
                xml.startTag(null, "Polygon")
                xml.startTag(null, "outerBoundaryIs")
                xml.startTag(null, "LinearRing")
                text(xml, "coordinates", coordinates(points + points[0]))
                xml.endTag(null, "LinearRing")
                xml.endTag(null, "outerBoundaryIs")
                xml.endTag(null, "Polygon")
            }
        }
    }

    /**
     * One style serves any geometry type of the layer: icon and line take lineColor, and the
     * polygon fill takes fillColor.
     */
    private fun style(xml: XmlSerializer, id: String, lineColor: Int, fillColor: Int, width: Float) {
        xml.startTag(null, "Style")
        xml.attribute(null, "id", id)
        xml.startTag(null, "IconStyle")
        text(xml, "color", kmlColor(lineColor))
        xml.endTag(null, "IconStyle")
        xml.startTag(null, "LineStyle")
        text(xml, "color", kmlColor(lineColor))
        text(xml, "width", width.toString())
        xml.endTag(null, "LineStyle")
        xml.startTag(null, "PolyStyle")
        text(xml, "color", kmlColor(fillColor))
        xml.endTag(null, "PolyStyle")
        xml.endTag(null, "Style")
    }

    /** KML colours are aabbggrr. */
    private fun kmlColor(argb: Int): String {
        // ushr keeps the sign bit out of alpha. Example: 0x80FF0000 (half-transparent red) gives
        // a=80, r=ff, g=00, b=00 and the string "800000ff".
        val a = argb ushr 24 and 0xff
        val r = argb shr 16 and 0xff
        val g = argb shr 8 and 0xff
        val b = argb and 0xff
        return String.format(Locale.US, "%02x%02x%02x%02x", a, b, g, r)
    }

    /**
     * Points are joined by single spaces, each as "lon,lat,elv"; an empty list gives an empty
     * string.
     */
    private fun coordinates(points: List<FeaturePoint>): String =
        points.joinToString(" ") { "${it.lon},${it.lat},${it.elv}" }

    /**
     * The serializer escapes the value, so remarks containing < or & still give well-formed XML.
     */
    private fun text(xml: XmlSerializer, tag: String, value: String) {
        xml.startTag(null, tag)
        xml.text(value)
        xml.endTag(null, tag)
    }
}
