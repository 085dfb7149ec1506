/*
 * Builds a dBase III table in memory and writes it in one pass. One of writeLayer, writePhotos or
 * writeTracks first appends the columns to fields and one row of strings per item to records, then
 * calls save. save writes the 32-byte header, one 32-byte descriptor per field and the 0x0D
 * terminator. It then writes each record as a space flag followed by one fixed-width cell per
 * field from cell, and ends with 0x1A. Each row must hold its values in the order of fields,
 * because save pairs them by index. Nothing clears fields or records between calls.
 */
package app.shapefile

import app.model.Attachment
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.model.MediaType
import app.photo.Photo
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Writes the attribute table (.dbf, dBase III) of a layer, of the photos or of the tracks, one
 * record per feature in the order the shape writers use. Text is UTF-8, named in a .cpg file
 * beside the .dbf.
 */
class DbfWriter(private val path: String) {

    /**
     * One column: type 'N' for numbers or 'C' for text, length is the cell width in bytes, and
     * decimals is the number of digits after the point for 'N'.
     */
    private class Field(val name: String, val type: Char, val length: Int, val decimals: Int)

    private val fields = ArrayList<Field>()
    private val records = ArrayList<List<String?>>()

    fun writeLayer(layer: Layer) {
        val attributes = layer.attachments
        /**
         * Field names come from FieldMapper keyed by attribute name, while the values below are
         * looked up by attribute key.
         */
        val names = fieldMapper.toStringMap(attributes)
        fields.add(Field("ID", 'N', 10, 0))
        fields.add(Field("NAME", 'C', 254, 0))
        fields.add(Field("REMARKS", 'C', 254, 0))
        /**
         * The extra column depends on the geometry, and the row loop repeats the same when, so the
         * columns and the cells stay aligned.
         */
        when (layer.geometryType) {
            GeometryType.LINE -> fields.add(Field("LENGTH", 'N', 19, 3))
            GeometryType.POLYGON -> fields.add(Field("AREA", 'N', 19, 3))
            else -> {}
        }
        for (a in attributes) {
            if (a.type == MediaType.NUMERIC) {
                // Numbers get 6 decimals right-aligned in 19 characters, so 12.5 is written as
                // 12.500000 preceded by spaces.
                fields.add(Field(names[a.name]!!, 'N', 19, 6))
            } else {
                fields.add(Field(names[a.name]!!, 'C', 254, 0))
            }
        }
        for (feature in layer.features) {
            val row = arrayListOf<String?>(feature.id.toString(), feature.name, feature.remarks)
            when (layer.geometryType) {
                GeometryType.LINE -> row.add(feature.length.toString())
                GeometryType.POLYGON -> row.add(feature.area.toString())
                else -> {}
            }
            val values = feature.attributes
            for (a in attributes) {
                // A feature with no value for the key gets null, which cell writes as a blank
                // cell.
                row.add(values[a.key]?.value)
            }
            records.add(row)
        }
        save()
    }

    fun writePhotos() {
        fields.add(Field("TIME", 'C', 19, 0))
        fields.add(Field("REMARKS", 'C', 254, 0))
        fields.add(Field("PHOTO", 'C', 254, 0))
        fields.add(Field("LATITUDE", 'N', 19, 9))
        fields.add(Field("LONGITUDE", 'N', 19, 9))
        fields.add(Field("ELEVATION", 'N', 19, 3))
        // The pattern gives exactly 19 characters, the TIME field width, formatted in the default
        // time zone.
        val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
        for (photo in Photo.loadAll()) {
            records.add(listOf(df.format(Date(photo.time)), photo.Remarks, photo.PhotoFileName,
                photo.lat.toString(), photo.lon.toString(), photo.elv.toString()))
        }
        save()
    }

    fun writeTracks() {
        fields.add(Field("NAME", 'C', 254, 0))
        fields.add(Field("REMARKS", 'C', 254, 0))
        fields.add(Field("LENGTH", 'N', 19, 3))
        for (track in MediaCounter.all()) {
            records.add(listOf(track.name, track.label, track.length.toString()))
        }
        save()
    }

    private fun cell(field: Field, value: String?): ByteArray {
        // Cells start as all spaces, so a null, an unparsable number or a number too wide for the
        // field is written blank.
        val out = ByteArray(field.length) { ' '.code.toByte() }
        if (value == null) return out
        if (field.type == 'N') {
            val number = value.trim().toDoubleOrNull() ?: return out
            // The width in the pattern right-aligns the number: %19.3f of 1234.5 gives 1234.500
            // padded to 19 characters, and the US locale keeps the decimal point a dot.
            val text = String.format(Locale.US, "%${field.length}.${field.decimals}f", number)
            val bytes = text.toByteArray(Charsets.US_ASCII)
            // A formatted number longer than the width is not copied, and the cell stays blank.
            if (bytes.size <= field.length) {
                System.arraycopy(bytes, 0, out, field.length - bytes.size, bytes.size)
            }
            return out
        }
        // Text is cut at a character boundary so no UTF-8 sequence is split.
        var text = value.replace("\r", " ").replace("\n", " ")
        // Drops one character at a time from the end until the UTF-8 bytes fit, so a 300-byte text
        // in a 254-byte field loses trailing characters until at most 254 bytes remain.
        while (text.toByteArray(Charsets.UTF_8).size > field.length) {
            text = text.substring(0, text.length - 1)
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Text is left-aligned; the bytes it does not cover stay spaces.
        System.arraycopy(bytes, 0, out, 0, bytes.size)
        return out
    }

    private fun save() {
        // The extra byte is the deletion flag written before each record; for writeTracks this
        // gives 1 + 254 + 254 + 19 = 528.
        val recordLength = 1 + fields.sumOf { it.length }
        // Main header, one descriptor per field and the terminator byte; three fields give 32 + 96
        // + 1 = 129.
        val headerLength = 32 + 32 * fields.size + 1
        val header = ByteArray(32)
        val now = Calendar.getInstance()
        // Byte 0 is the version, 3 for dBase III without memo; bytes 1 to 3 hold the date as years
        // since 1900, month and day.
        header[0] = 3
        header[1] = (now.get(Calendar.YEAR) - 1900).toByte()
        // Calendar months count from 0, so one is added.
        header[2] = (now.get(Calendar.MONTH) + 1).toByte()
        header[3] = now.get(Calendar.DAY_OF_MONTH).toByte()
        // Bytes 4 to 7 hold the record count, 8 to 9 the header length and 10 to 11 the record
        // length, all low byte first.
        putInt(header, 4, records.size)
        header[8] = (headerLength and 0xff).toByte()
        header[9] = (headerLength shr 8).toByte()
        header[10] = (recordLength and 0xff).toByte()
        header[11] = (recordLength shr 8).toByte()
        FileOutputStream(path).use { out ->
            out.write(header)
            for (field in fields) {
                val descriptor = ByteArray(32)
                val name = field.name.toByteArray(Charsets.US_ASCII)
                // Names longer than 10 bytes are cut, and byte 10 stays 0 as the name terminator.
                System.arraycopy(name, 0, descriptor, 0, minOf(name.size, 10))
                descriptor[11] = field.type.code.toByte()
                // A length of 254 is stored as its two's-complement byte and read back unsigned as
                // 254.
                descriptor[16] = field.length.toByte()
                descriptor[17] = field.decimals.toByte()
                out.write(descriptor)
            }
            out.write(0x0D)
            for (record in records) {
                // A space marks the record as not deleted.
                out.write(' '.code)
                for (i in fields.indices) {
                    out.write(cell(fields[i], record[i]))
                }
            }
            // End-of-file marker after the last record.
            out.write(0x1A)
        }
        // The code page file takes the .dbf path without its extension, so readers decode the C
        // cells as UTF-8.
        File(path.removeSuffix(".dbf") + ".cpg").writeText("UTF-8")
    }

    private fun putInt(bytes: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) {
            // Least significant byte first: 300 becomes 44, 1, 0, 0.
            bytes[offset + i] = (value shr (8 * i)).toByte()
        }
    }

    companion object {
        /**
         * Shared by every writer; it keeps no state between calls.
         */
        val fieldMapper = FieldMapper()
    }

    /**
     * Gives each attribute a dBase field name: letters, digits and underscores, at most 10
     * characters, not one of the fixed fields and not taken by an earlier attribute.
     */
    class FieldMapper {
        private val fixedNames = setOf("ID", "NAME", "REMARKS", "LENGTH", "AREA")

        fun toStringMap(attributes: List<Attachment>): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            // Starts with the fixed names so that no attribute takes them, even LENGTH or AREA on
            // a point layer; all comparisons are in upper case.
            val taken = HashSet(fixedNames)
            for (a in attributes) {
                // Example: Water Depth (m) becomes Water_Depth__m_ and then Water_Dept.
                var base = a.name.trim().replace("[^A-Za-z0-9_]".toRegex(), "_").take(10)
                if (base.isEmpty()) base = "FIELD"
                var name = base
                var n = 1
                // On a clash a suffix replaces the tail: a second water depth becomes water_de_1,
                // then water_de_2, and Name becomes Name_1 because NAME is fixed.
                while (!taken.add(name.uppercase())) {
                    val suffix = "_$n"
                    name = base.take(10 - suffix.length) + suffix
                    n++
                }
                // Keyed by the attribute's original name, as writeLayer looks it up.
                result[a.name] = name
            }
            return result
        }
    }
}
