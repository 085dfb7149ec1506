/*
 * Turns each chosen layer, and optionally the photos and tracks, into an in-memory Sheet of a
 * header and rows, then writes all sheets into one workbook in the chosen format. Both writers
 * treat cells the same way: a Double becomes a numeric cell, null leaves the cell empty, and
 * anything else becomes text. uniqueNames builds the sheet names first, and both writers rely on
 * that list lining up index for index with the sheets. The header is row 0, and data row r is
 * written at row r + 1.
 */
package np.com.softwel.nwash_wq.exports.spreadsheet

import android.app.Activity
import app.geo.projection.UtmProjection
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.model.MediaType
import app.photo.Photo
import app.storage.getExportFolder
import com.github.jferard.fastods.OdsDocument
import com.github.jferard.fastods.OdsFactory
import com.github.jferard.fastods.Text
import com.github.jferard.fastods.util.ZipUTF8Writer
import com.github.sellaria.fastods.AnonymousOdsFileWriter
import com.github.sellaria.fastods.NamedOdsDocument
import formats.SpreadsheetFormat
import jxl.Workbook
import jxl.write.Label
import jxl.write.Number
import np.com.softwel.nwash_wq.exports.ExportTask
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * Spreadsheet export (<name>.xls through jxl, or <name>.ods through FastODS): a sheet per chosen
 * layer, with the photos and the tracks when asked. Point rows and photos carry latitude,
 * longitude and elevation, and with a UTM zone (utmZone 1-60; 0 = none) easting and northing too.
 */
object SpreadsheetExportService {

    /**
     * Used only by this object's export and share.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Holder between the sheet builders and the writers; each row lines up with the header column
     * for column.
     */
    private class Sheet(val name: String, val header: List<String>, val rows: List<List<Any?>>)

    fun export(activity: Activity, name: String, tracks: Boolean, photos: Boolean, layers: ArrayList<String>,
               format: SpreadsheetFormat, utmZone: Int) {
        ExportTask.run(activity, false, mimeType(format), busy) { write(name, tracks, photos, layers, format, utmZone) }
    }

    fun share(activity: Activity, name: String, tracks: Boolean, photos: Boolean, layers: ArrayList<String>,
              format: SpreadsheetFormat, utmZone: Int) {
        ExportTask.run(activity, true, mimeType(format), busy) { write(name, tracks, photos, layers, format, utmZone) }
    }

    private fun mimeType(format: SpreadsheetFormat) =
        if (format == SpreadsheetFormat.XLS) "application/vnd.ms-excel" else "application/vnd.oasis.opendocument.spreadsheet"

    private fun write(name: String, tracks: Boolean, photos: Boolean, layerNames: List<String>,
                      format: SpreadsheetFormat, utmZone: Int): File {
        // A zone outside 1..60 gives no projection, which drops the easting and northing columns
        // from every sheet.
        val utm = if (utmZone in 1..60) UtmProjection.forZone(utmZone) else null
        val sheets = ArrayList<Sheet>()
        for (layer in ExportTask.layers(layerNames)) {
            sheets.add(layerSheet(layer, utm))
        }
        if (photos) sheets.add(photoSheet(utm))
        if (tracks) sheets.add(trackSheet())
        val names = uniqueNames(sheets)
        return if (format == SpreadsheetFormat.XLS) {
            writeXls(File(getExportFolder(), ExportTask.fileName(name) + ".xls"), sheets, names)
        } else {
            writeOds(File(getExportFolder(), ExportTask.fileName(name) + ".ods"), sheets, names)
        }
    }

    /**
     * Returns as many values as positionHeader gives columns for the same utm: three without a
     * projection, five with one.
     */
    private fun position(lat: Double, lon: Double, elv: Double, utm: UtmProjection?): List<Any?> {
        if (utm == null) return listOf(lat, lon, elv)
        val p = utm.project(app.geo.LatLng(lat, lon))
        return listOf(lat, lon, elv, p.easting, p.northing)
    }

    private fun positionHeader(utm: UtmProjection?): List<String> {
        val header = listOf("Latitude", "Longitude", "Elevation")
        return if (utm == null) header else header + listOf("Easting (zone ${utm.zone})", "Northing (zone ${utm.zone})")
    }

    private fun layerSheet(layer: Layer, utm: UtmProjection?): Sheet {
        val fields = layer.attachments
        val header = ArrayList(listOf("ID", "Name", "Remarks"))
        when (layer.geometryType) {
            GeometryType.POINT -> header.addAll(positionHeader(utm))
            GeometryType.LINE -> header.addAll(listOf("Length", "Geometry"))
            GeometryType.POLYGON -> header.addAll(listOf("Area", "Geometry"))
        }
        header.addAll(fields.map { it.name })
        val rows = ArrayList<List<Any?>>()
        for (feature in layer.features) {
            // The ID is turned into a Double so it is written as a number cell rather than as
            // text.
            val row = arrayListOf<Any?>(feature.id.toDouble(), feature.name, feature.remarks)
            when (layer.geometryType) {
                GeometryType.POINT -> {
                    val p = feature.points.firstOrNull()
                    // A point feature without points gets one null per position column, keeping
                    // the attribute columns after it under their headers.
                    if (p != null) row.addAll(position(p.lat, p.lon, p.elv, utm))
                    else row.addAll(List(positionHeader(utm).size) { null })
                }
                // Length, area and WKT are added as given; they become number cells only if they
                // are Double values.
                GeometryType.LINE -> row.addAll(listOf(feature.length, feature.wkt))
                GeometryType.POLYGON -> row.addAll(listOf(feature.area, feature.wkt))
            }
            val values = feature.attributes
            for (field in fields) {
                val value = values[field.key]?.value
                // Numeric fields are parsed so they become number cells: "12.5" gives 12.5, while
                // "n/a" does not parse and stays the text "n/a". Values of other field types stay
                // text even when they look like numbers.
                row.add(if (field.type == MediaType.NUMERIC) value?.toDoubleOrNull() ?: value else value)
            }
            rows.add(row)
        }
        return Sheet(layer.name, header, rows)
    }

    private fun photoSheet(utm: UtmProjection?): Sheet {
        val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
        // Times are formatted to text in the device's default time zone, so this column holds text
        // rather than date cells.
        val rows = Photo.loadAll().map { photo ->
            listOf<Any?>(df.format(Date(photo.time)), photo.Remarks, photo.PhotoFileName) +
                    position(photo.lat, photo.lon, photo.elv, utm)
        }
        return Sheet("Photos", listOf("Time", "Remarks", "FileName") + positionHeader(utm), rows)
    }

    private fun trackSheet(): Sheet {
        // Tracks have no coordinate columns; their geometry is given only as the WKT string.
        val rows = MediaCounter.all().map { listOf<Any?>(it.name, it.label, it.length, it.wkt) }
        return Sheet("Tracks", listOf("Name", "Remarks", "Length", "Geometry"), rows)
    }

    /** Sheet names: at most 31 characters, none of []:*?/\ and no two alike. */
    private fun uniqueNames(sheets: List<Sheet>): List<String> {
        val names = ArrayList<String>()
        for (sheet in sheets) {
            // Forbidden characters become underscores, and the base is cut to 28 characters to
            // leave room for a suffix such as " 2"; an empty result becomes "Sheet".
            val base = sheet.name.replace("[\\[\\]:*?/\\\\]".toRegex(), "_").take(28).ifEmpty { "Sheet" }
            var name = base
            var n = 2
            // The clash test ignores case: layers "Wells", "wells" and "WELLS" become "Wells",
            // "wells 2" and "WELLS 3", because "WELLS 2" already clashes with "wells 2".
            while (names.any { it.equals(name, ignoreCase = true) }) {
                name = "$base ${n++}"
            }
            names.add(name)
        }
        return names
    }

    private fun writeXls(file: File, sheets: List<Sheet>, sheetNames: List<String>): File {
        val workbook = Workbook.createWorkbook(file)
        sheets.forEachIndexed { i, sheet ->
            val ws = workbook.createSheet(sheetNames[i], i)
            sheet.header.forEachIndexed { c, text -> ws.addCell(Label(c, 0, text)) }
            sheet.rows.forEachIndexed { r, row ->
                row.forEachIndexed { c, value ->
                    when (value) {
                        null -> {}
                        is Double -> ws.addCell(Number(c, r + 1, value))
                        else -> ws.addCell(Label(c, r + 1, value.toString()))
                    }
                }
            }
        }
        // write must come before close; the file is complete only after both.
        workbook.write()
        workbook.close()
        return file
    }

    /** A FastODS document saved through the app's AnonymousOdsFileWriter: written, then the zip is closed. */
    private class OdsSheets(private val writer: com.github.jferard.fastods.AnonymousOdsFileWriter) :
        NamedOdsDocument, OdsDocument by writer.document() {
        /**
         * The library's writer produces the content; the zip stream is then finished and closed
         * here.
         */
        override fun save(zipUTF8Writer: ZipUTF8Writer) {
            writer.save(zipUTF8Writer)
            zipUTF8Writer.finish()
            zipUTF8Writer.close()
        }
    }

    private fun writeOds(file: File, sheets: List<Sheet>, sheetNames: List<String>): File {
        val logger = Logger.getLogger("ods")
        // Wrapping the writer's document in OdsSheets means the tables added below go into that
        // document and its save goes through the override above.
        val document = OdsSheets(OdsFactory.create(logger, Locale.US).createWriter())
        sheets.forEachIndexed { i, sheet ->
            val table = document.addTable(sheetNames[i])
            // Row 0 holds the header; cells are created on demand for each column c.
            val header = table.getRow(0)
            sheet.header.forEachIndexed { c, text -> header.getOrCreateCell(c).setText(Text.content(text)) }
            sheet.rows.forEachIndexed { r, row ->
                val tableRow = table.getRow(r + 1)
                row.forEachIndexed { c, value ->
                    when (value) {
                        null -> {}
                        is Double -> tableRow.getOrCreateCell(c).setFloatValue(value)
                        else -> tableRow.getOrCreateCell(c).setText(Text.content(value.toString()))
                    }
                }
            }
        }
        AnonymousOdsFileWriter(logger, document).saveAs(file)
        return file
    }
}
