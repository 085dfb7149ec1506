/*
 * Writes a project's layer features, photos or tracks as CSV files in the export folder, with one
 * public function for each kind. Each function takes the open project from ProjectDb.current and
 * builds the file name from the project name. It then writes a fixed header row and one row per
 * record, closes the writer and returns the file name.
 */
package export

import android.annotation.SuppressLint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.photo.Photo
import app.project.ProjectDb
import app.storage.ColorHex
import app.storage.getExportFolder
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each export writes one file to the export folder and returns its name. Fields are joined with
 * commas (a field holding a comma or a quote is quoted) and rows end in CRLF. Carriage returns
 * and line feeds in free text become spaces, so each record stays on one line.
 */
object CsvExport {

    /**
     * Quotes only when needed and doubles any inner quotes: a"b becomes "a""b", and Road, main
     * becomes "Road, main". Line breaks alone do not trigger quoting, which is why callers replace
     * them in free text first.
     */
    private fun quote(field: String): String {
        if (!field.contains(',') && !field.contains('"')) return field
        return "\"" + field.replace("\"", "\"\"") + "\""
    }

    @kotlin.Throws(FileNotFoundException::class)
    fun exportLayer(layer: Layer): String {
        // The !! throws a NullPointerException when no project is open; the same holds in the
        // other two exports.
        val projectDb = ProjectDb.current!!
        val project = projectDb.projectName
        val name = "${project}_${layer.name}.csv"
        val folder: File = getExportFolder()
        val csvWriter = PrintWriter(OutputStreamWriter(FileOutputStream(File(folder, name))))
        val attributes = layer.attachments
        csvWriter.print("ID,Geometry,Remarks")
        // The leading comma joins the attribute names to the fixed columns. With no attachments,
        // joinToString still returns the prefix, so the header ends in "Remarks,". That matches
        // the data rows, whose remarks field is also followed by a comma.
        csvWriter.print(
            attributes.asSequence().map { quote(it.name) }
                .joinToString(separator = ",", prefix = ",")
        )
        csvWriter.print("\r\n")
        for (item in layer.features) {
            // Points are identified by their numeric id, and other geometry types by their name.
            if (item.geometryType == GeometryType.POINT)
                csvWriter.print(item.id.toString() + ",")
            else
                csvWriter.print(quote(item.name) + ",")

            csvWriter.print(quote(item.wkt) + ",")
            csvWriter.print(quote(item.remarks.replace("\r", " ").replace("\n", " ")) + ",")

            val values = item.attributes
            for (ii in 0 until attributes.size) {
                // Values are matched by attribute key, while the header uses attribute names. A
                // feature lacking a value gets the text null, because toString is applied to the
                // null result.
                val av = values[attributes[ii].key]
                csvWriter.print(quote(av?.value.toString().replace("\r", " ").replace("\n", " ")))

                if (ii != attributes.size - 1)
                    csvWriter.print(",")
            }
            csvWriter.print("\r\n")
        }

        csvWriter.close()
        return name
    }

    @SuppressLint("SimpleDateFormat")
    @kotlin.Throws(FileNotFoundException::class)
    fun exportPhotos(): String {
        val projectDb = ProjectDb.current!!
        val name = "${projectDb.projectName}_PHOTOS.csv"

        val folder: File = getExportFolder()
        val csvWriter = PrintWriter(OutputStreamWriter(FileOutputStream(File(folder, name))))

        csvWriter.print("Time,Geometry,Latitude,Longitude,Elevation,Remarks,FileName\r\n")

        for (photo in Photo.loadAll()) {
            // Formatted in the device's default time zone, with a new formatter created for every
            // row.
            csvWriter.print(SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date(photo.time)) + ",")
            csvWriter.print(quote(photo.toWkt()) + ",")
            csvWriter.print(photo.lat.toString() + ",")
            csvWriter.print(photo.lon.toString() + ",")
            csvWriter.print(photo.elv.toString() + ",")
            csvWriter.print(quote(photo.Remarks.replace("\r", " ").replace("\n", " ")) + ",")
            csvWriter.print(quote(photo.PhotoFileName) + "\r\n")
        }

        csvWriter.close()
        return name
    }

    @kotlin.Throws(FileNotFoundException::class)
    fun exportTracks(): String {
        val projectDb = ProjectDb.current!!
        val name = "${projectDb.projectName}_TRACKS.csv"

        val folder: File = getExportFolder()
        val csvWriter = PrintWriter(OutputStreamWriter(FileOutputStream(File(folder, name))))

        csvWriter.print("Name,Geometry,Remarks,Color,Length\r\n")

        for (track in MediaCounter.all()) {
            csvWriter.print(quote(track.name) + ",")
            csvWriter.print(quote(track.wkt) + ",")
            csvWriter.print(quote(track.label.replace("\r", " ").replace("\n", " ")) + ",")
            // The colour goes through ColorHex.format and is written unquoted, as is the numeric
            // length.
            csvWriter.print(ColorHex.format(track.color) + ",")
            csvWriter.print(track.length.toString() + "\r\n")
        }

        csvWriter.close()
        return name
    }


}
