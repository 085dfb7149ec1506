/*
 * Writes a layer's features, the project's photos or its tracks as GeoJSON FeatureCollection files
 * in the export folder, returning each file name. Each export function opens a JsonWriter on the
 * file, writes the collection header and a features array, and then closes the writer. The layer
 * export hands each feature to writeFeature. That method writes the properties object first and
 * then calls the geometry writer matching the feature's geometry type. Photos and tracks are
 * written inline. The geometry writers add a geometry member, so they must be called while a
 * feature object is open.
 */
package geojson

import android.annotation.SuppressLint
import android.util.JsonWriter
import app.model.Attachment
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.MediaType
import app.model.MediaCounter
import app.photo.Photo
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.getExportFolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

object GeoJsonExport {

    // Column helpers: attribute names that clash with fixed properties get a trailing underscore
    private fun buildColumnNames(attr: List<Attachment>): HashMap<String, String> {
        val result = HashMap<String, String>()
        for (attribute in attr) {
            var columnName = attribute.name

            // The comparison ignores case, so attributes named id, Remarks or AREA become ID_,
            // REMARKS_ and AREA_, while other names pass through unchanged. The map is keyed by
            // the original name.
            if (attribute.name.uppercase() == "ID") columnName = "ID_"
            if (attribute.name.uppercase() == "REMARKS") columnName = "REMARKS_"
            if (attribute.name.uppercase() == "LENGTH") columnName = "LENGTH_"
            if (attribute.name.uppercase() == "COLOR") columnName = "COLOR_"
            if (attribute.name.uppercase() == "AREA") columnName = "AREA_"
            if (attribute.name.uppercase() == "NAME") columnName = "NAME_"

            result[attribute.name] = columnName
        }

        return result
    }

    // =================================================
    // Feature writer
    // =================================================

    @Throws(IOException::class)
    fun writeFeature(writer: JsonWriter, item: Feature) {
        writer.beginObject()
        writer.name("type").value("Feature")

        writer.name("properties")
        writer.beginObject()

        // Only lines and polygons get NAME plus a measure (LENGTH or AREA); points carry just
        // REMARKS and their attributes. Attribute names are still renamed against the full list
        // whatever the geometry type.
        if (item.geometryType == GeometryType.LINE) {
            writer.name("NAME").value(item.name)
            writer.name("LENGTH").value(item.length)
        } else if (item.geometryType == GeometryType.POLYGON) {
            writer.name("NAME").value(item.name)
            writer.name("AREA").value(item.area)
        }

        writer.name("REMARKS").value(item.remarks)

        val values = item.attributes
        val attr = item.layer.attachments
        // Rebuilt for every feature from that feature's own layer. The lookups below always find
        // an entry, because the map is built from the same attachment list.
        val columnTable = buildColumnNames(attr)

        for (attribute in attr) {
            val columnName = columnTable[attribute.name]

            if (attribute.type == MediaType.NUMERIC) {
                // Numeric attributes are written as JSON numbers, and a missing or unparsable
                // value such as 12a becomes 0.0. Other types are written as strings, with an empty
                // string for a missing value.
                val value = values[attribute.key]?.value?.toDoubleOrNull() ?: 0.0
                writer.name(columnName).value(value)
            } else {
                val value = values[attribute.key]?.value ?: ""
                writer.name(columnName).value(value)
            }
        }

        writer.endObject() // properties

        // ---- Geometry ----
        when (item.geometryType) {
            GeometryType.POINT -> writePointGeometry(writer, item)
            GeometryType.LINE -> writeLineGeometry(writer, item)
            GeometryType.POLYGON -> writePolygonGeometry(writer, item)
            else -> { }
        }

        writer.endObject() // feature
    }


    // =================================================
    // Layer export
    // =================================================

    @Throws(IOException::class)
    fun exportLayerGeoJson(layer: Layer): String {

        val project = ProjectDb.current!!
        // Only the layer export passes its file name through sanitizeLayerName. The collection's
        // name member below keeps the raw layer name.
        val name = AppUtils.sanitizeLayerName(
            "${project.projectName}_${layer.name}.geojson"
        )

        val outputFolder: File = getExportFolder()

        val jsonWriter = JsonWriter(
            OutputStreamWriter(
                FileOutputStream(File(outputFolder, name))
            )
        )

        jsonWriter.beginObject()
        jsonWriter.name("type").value("FeatureCollection")
        jsonWriter.name("name").value(layer.name)

        jsonWriter.name("features")
        jsonWriter.beginArray()

        for (item in layer.features) {
            writeFeature(jsonWriter, item)
        }

        jsonWriter.endArray()
        jsonWriter.endObject()

        // close throws IOException if any object or array is still open, so each begin call above
        // needs its matching end before this point.
        jsonWriter.close()
        return name
    }


    // =================================================
    // Geometry writers
    // =================================================

    @Throws(IOException::class)
    fun writeLineGeometry(writer: JsonWriter, item: Feature) {

        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("LineString")

        writer.name("coordinates")
        writer.beginArray()

        // Each point becomes a position array of x, y and z in that order. An empty point list
        // writes an empty coordinates array.
        for (point in item.points) {
            writer.beginArray()
            writer.value(point.x)
            writer.value(point.y)
            writer.value(point.z)
            writer.endArray()
        }

        writer.endArray()
        writer.endObject()
    }

    @SuppressLint("SimpleDateFormat")
    @kotlin.Throws(IOException::class)
    fun exportPhotosGeoJson(): String {

        val project = ProjectDb.current!!
        val name = "${project.projectName}_PHOTOS.geojson"

        val folder: File = getExportFolder()

        val jsonWriter = JsonWriter(
            OutputStreamWriter(
                FileOutputStream(File(folder, name))
            )
        )

        jsonWriter.beginObject()

        jsonWriter.name("type").value("FeatureCollection")
        jsonWriter.name("name").value("Photos")

        jsonWriter.name("features")
        jsonWriter.beginArray()

        for (photo in Photo.loadAll()) {

            jsonWriter.beginObject()

            jsonWriter.name("type").value("Feature")

            // --- Properties ---
            jsonWriter.name("properties")
            jsonWriter.beginObject()

            jsonWriter.name("Remarks").value(photo.Remarks)
            jsonWriter.name("Photo").value(photo.PhotoFileName)

            // The time is stored as a formatted string in the device's default time zone, since
            // JSON has no date type.
            val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
            val timeText = df.format(Date(photo.time))
            jsonWriter.name("Time").value(timeText)

            jsonWriter.endObject()

            // --- Geometry ---
            jsonWriter.name("geometry")
            jsonWriter.beginObject()

            jsonWriter.name("type").value("Point")

            jsonWriter.name("coordinates")
            jsonWriter.beginArray()

            // Longitude comes first, as GeoJSON positions require, followed by latitude and
            // elevation.
            jsonWriter.value(photo.lon)
            jsonWriter.value(photo.lat)
            jsonWriter.value(photo.elv)

            jsonWriter.endArray()

            jsonWriter.endObject()

            jsonWriter.endObject()
        }

        jsonWriter.endArray()
        jsonWriter.endObject()

        jsonWriter.close()
        return name
    }


    @Throws(IOException::class)
    fun writePointGeometry(writer: JsonWriter, item: Feature) {

        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("Point")

        writer.name("coordinates")
        writer.beginArray()

        // A feature with no points is written at 0, 0, 0, and any points after the first are
        // ignored.
        val p = item.points.firstOrNull()

        writer.value(p?.x ?: 0.0)
        writer.value(p?.y ?: 0.0)
        writer.value(p?.z ?: 0.0)

        writer.endArray()
        writer.endObject()
    }

    /**
     * Writes one outer ring and no holes.
     */
    @Throws(IOException::class)
    fun writePolygonGeometry(writer: JsonWriter, item: Feature) {

        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("Polygon")

        writer.name("coordinates")
        writer.beginArray()

        // Outer ring
        writer.beginArray()

        for (point in item.points) {
            writer.beginArray()
            writer.value(point.x)
            writer.value(point.y)
            writer.value(point.z)
            writer.endArray()
        }

        // Close ring
        val first = item.points.firstOrNull()
        // The first point is repeated at the end to close the ring, as GeoJSON linear rings
        // require, so a triangle of three points writes four positions. The repeat is added even
        // when the last point already equals the first. An empty point list yields a ring holding
        // only 0, 0, 0.
        writer.beginArray()
        writer.value(first?.x ?: 0.0)
        writer.value(first?.y ?: 0.0)
        writer.value(first?.z ?: 0.0)
        writer.endArray()

        writer.endArray() // outer ring

        writer.endArray() // polygon
        writer.endObject()
    }

    @Throws(IOException::class)
    fun exportTracksGeoJson(): String {

        val project = ProjectDb.current!!
        val name = "${project.projectName}_TRACKS.geojson"

        val outputFolder: File = getExportFolder()

        val jsonWriter = JsonWriter(
            OutputStreamWriter(
                FileOutputStream(File(outputFolder, name))
            )
        )

        jsonWriter.beginObject()
        jsonWriter.name("type").value("FeatureCollection")
        jsonWriter.name("name").value("Tracks")

        jsonWriter.name("features")
        jsonWriter.beginArray()

        // Each track becomes a LineString feature whose Remarks property comes from the track's
        // label.
        for (track in MediaCounter.all()) {

            jsonWriter.beginObject()

            jsonWriter.name("type").value("Feature")

            // --- properties ---
            jsonWriter.name("properties")
            jsonWriter.beginObject()

            jsonWriter.name("Name").value(track.name)
            jsonWriter.name("Remarks").value(track.label)
            jsonWriter.name("Length").value(track.length)

            jsonWriter.endObject()

            // --- geometry (LineString) ---
            jsonWriter.name("geometry")
            jsonWriter.beginObject()

            jsonWriter.name("type").value("LineString")

            jsonWriter.name("coordinates")
            jsonWriter.beginArray()

            for (pt in track.points) {

                jsonWriter.beginArray()

                jsonWriter.value(pt.x) // lon
                jsonWriter.value(pt.y) // lat
                jsonWriter.value(pt.z) // elevation

                jsonWriter.endArray()
            }

            jsonWriter.endArray()
            jsonWriter.endObject()

            jsonWriter.endObject()
        }

        jsonWriter.endArray()
        jsonWriter.endObject()

        jsonWriter.close()

        return name
    }

}
