/*
 * Builds the GeoPackage in two passes. write first collects every chosen layer, the photos and the
 * tracks into in-memory Tables of vertices and column values. It then creates a fresh SQLite file,
 * writes the GeoPackage metadata tables, and writes one feature table per Table. Geometries are
 * stored as blobs built by geometryBlob, with an elevation per vertex when threeD is set. Like the
 * other services, it runs through ExportTask with its own busy flag.
 */
package np.com.softwel.nwash_wq.exports.gpkg

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.MediaCounter
import app.model.MediaType
import app.photo.Photo
import app.storage.getExportFolder
import np.com.softwel.nwash_wq.exports.ExportTask
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GeoPackage export (<name>.gpkg, WGS 84): a feature table per chosen layer, "Photos" and
 * "Tracks" when asked. With media files asked for, the .gpkg and those files go into <name>.zip.
 */
object GpkgExportService {

    private val busy = AtomicBoolean(false)

    fun export(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, threeD: Boolean,
               layers: ArrayList<String>) {
        ExportTask.run(activity, false, "application/geopackage+sqlite3", busy) {
            write(name, media, tracks, photos, threeD, layers)
        }
    }

    fun share(activity: Activity, name: String, media: Boolean, tracks: Boolean, photos: Boolean, threeD: Boolean,
              layers: ArrayList<String>) {
        ExportTask.run(activity, true, "application/geopackage+sqlite3", busy) {
            write(name, media, tracks, photos, threeD, layers)
        }
    }

    /**
     * Well-known-text definition stored for srs_id 4326, which every feature table and geometry
     * here uses.
     */
    private const val WGS84 =
        "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563," +
                "AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0," +
                "AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]]," +
                "AUTHORITY[\"EPSG\",\"4326\"]]"

    /**
     * One feature table to write: its columns as name and SQL type in table order, and for each
     * row the vertices plus values in that same order.
     */
    private class Table(val name: String, val type: GeometryType, val columns: List<Pair<String, String>>) {
        val rows = ArrayList<Pair<List<FeaturePoint>, List<Any?>>>()
    }

    private fun write(name: String, media: Boolean, tracks: Boolean, photos: Boolean, threeD: Boolean,
                      layerNames: List<String>): File {
        val layers = ExportTask.layers(layerNames)
        val tables = ArrayList<Table>()
        for (layer in layers) {
            val fields = layer.attachments
            // The fixed columns come first, then one column per attachment, and each row must add
            // its values in exactly this order.
            val fixed = arrayListOf("name" to "TEXT", "remarks" to "TEXT")
            when (layer.geometryType) {
                GeometryType.LINE -> fixed.add("length" to "REAL")
                GeometryType.POLYGON -> fixed.add("area" to "REAL")
                else -> {}
            }
            // Names are compared in lowercase because SQLite column names ignore case. A clash
            // appends underscores, so fields Depth and depth become Depth and depth_, and a field
            // named fid becomes fid_.
            val taken = HashSet(listOf("fid", "geom") + fixed.map { it.first })
            val columns = ArrayList(fixed)
            for (field in fields) {
                var column = field.name.trim().ifEmpty { "field" }
                while (!taken.add(column.lowercase())) column += "_"
                columns.add(column to if (field.type == MediaType.NUMERIC) "REAL" else "TEXT")
            }
            val table = Table(layer.name, layer.geometryType, columns)
            for (feature in layer.features) {
                val values = feature.attributes
                val row = arrayListOf<Any?>(feature.name, feature.remarks)
                when (layer.geometryType) {
                    GeometryType.LINE -> row.add(feature.length)
                    GeometryType.POLYGON -> row.add(feature.area)
                    else -> {}
                }
                for (field in fields) {
                    val value = values[field.key]?.value
                    // A numeric field that does not parse as a number is stored as NULL.
                    row.add(if (field.type == MediaType.NUMERIC) value?.toDoubleOrNull() else value)
                }
                table.rows.add(feature.points to row)
            }
            tables.add(table)
        }
        if (photos) {
            val df = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
            val table = Table("Photos", GeometryType.POINT, listOf("time" to "TEXT", "remarks" to "TEXT", "photo" to "TEXT"))
            for (photo in Photo.loadAll()) {
                // Each photo becomes a single-vertex point at its lat, lon and elv.
                val point = FeaturePoint(photo.UUID, photo.UUID, 0, photo.lat, photo.lon, photo.elv, 0.0,
                    photo.time, 0, 0.0, photo.fixQuality, 0.0, "", "")
                table.rows.add(listOf(point) to listOf(df.format(Date(photo.time)), photo.Remarks, photo.PhotoFileName))
            }
            tables.add(table)
        }
        if (tracks) {
            val table = Table("Tracks", GeometryType.LINE, listOf("name" to "TEXT", "remarks" to "TEXT", "length" to "REAL"))
            for (track in MediaCounter.all()) {
                table.rows.add(track.points to listOf(track.name, track.label, track.length))
            }
            tables.add(table)
        }

        val gpkg = File(getExportFolder(), ExportTask.fileName(name) + ".gpkg")
        // Deleting first makes the export start from an empty database. Otherwise
        // CREATE_IF_NECESSARY would reopen the old file, and its existing tables would make CREATE
        // TABLE fail.
        gpkg.delete()
        // without localized collators Android adds no android_metadata table
        val db = SQLiteDatabase.openDatabase(gpkg.absolutePath, null,
            SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
        try {
            createTables(db)
            val used = HashSet<String>()
            for (table in tables) {
                var tableName = table.name
                // Table names are made unique ignoring case, with layers first, so a layer named
                // Photos keeps its name and the photos table becomes Photos_.
                while (!used.add(tableName.lowercase())) tableName += "_"
                writeTable(db, tableName, table, threeD)
            }
        } finally {
            // The database is closed before the .gpkg file is zipped or returned.
            db.close()
        }
        val attached = (if (photos) ExportTask.photoFiles() else emptyList()) +
                (if (media) ExportTask.mediaFiles(layers) else emptyList())
        // The bare .gpkg is returned unless media was asked for and at least one photo or media
        // file exists; photos alone do not make a zip.
        if (!media || attached.isEmpty()) return gpkg
        val zip = ExportTask.zip(File(getExportFolder(), ExportTask.fileName(name) + ".zip"), listOf(gpkg), attached)
        gpkg.delete()
        return zip
    }

    private fun createTables(db: SQLiteDatabase) {
        // application_id "GPKG" and version 1.2 (10200)
        db.execSQL("PRAGMA application_id = 1196444487")
        db.execSQL("PRAGMA user_version = 10200")
        // These three metadata tables and the three spatial reference rows below (-1 and 0
        // undefined, plus 4326) are the ones the GeoPackage standard requires.
        db.execSQL("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY, " +
                "organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)")
        db.execSQL("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, " +
                "identifier TEXT UNIQUE, description TEXT DEFAULT '', " +
                "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), " +
                "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER, " +
                "CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))")
        db.execSQL("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, " +
                "geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, " +
                "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), " +
                "CONSTRAINT uk_gc_table_name UNIQUE (table_name), " +
                "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), " +
                "CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))")
        val srs = "INSERT INTO gpkg_spatial_ref_sys (srs_name, srs_id, organization, organization_coordsys_id, definition, description) " +
                "VALUES (?, ?, ?, ?, ?, ?)"
        db.execSQL(srs, arrayOf("Undefined cartesian SRS", -1, "NONE", -1, "undefined", "undefined cartesian coordinate reference system"))
        db.execSQL(srs, arrayOf("Undefined geographic SRS", 0, "NONE", 0, "undefined", "undefined geographic coordinate reference system"))
        db.execSQL(srs, arrayOf("WGS 84 geodetic", 4326, "EPSG", 4326, WGS84, "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid"))
    }

    /**
     * Doubles any embedded quote, so a name like a"b becomes "a""b", and layer and field names may
     * hold spaces or quotes.
     */
    private fun quote(identifier: String) = "\"" + identifier.replace("\"", "\"\"") + "\""

    private fun typeName(type: GeometryType) = when (type) {
        GeometryType.POINT -> "POINT"
        GeometryType.LINE -> "LINESTRING"
        GeometryType.POLYGON -> "POLYGON"
    }

    private fun writeTable(db: SQLiteDatabase, tableName: String, table: Table, threeD: Boolean) {
        // Every column name taken from a field is quoted, while fid and geom are fixed names
        // written bare.
        val columns = table.columns.joinToString("") { ", ${quote(it.first)} ${it.second}" }
        db.execSQL("CREATE TABLE ${quote(tableName)} (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom ${typeName(table.type)}$columns)")
        // The contents extent spans every vertex of every row; a table with no vertices leaves min
        // and max NULL.
        val all = table.rows.flatMap { it.first }
        val contents = ContentValues()
        contents.put("table_name", tableName)
        contents.put("data_type", "features")
        contents.put("identifier", tableName)
        contents.put("srs_id", 4326)
        if (all.isNotEmpty()) {
            contents.put("min_x", all.minOf { it.lon })
            contents.put("min_y", all.minOf { it.lat })
            contents.put("max_x", all.maxOf { it.lon })
            contents.put("max_y", all.maxOf { it.lat })
        }
        // insertOrThrow turns any failed insert into an exception, which fails the whole export in
        // ExportTask.run.
        db.insertOrThrow("gpkg_contents", null, contents)
        val geometry = ContentValues()
        geometry.put("table_name", tableName)
        geometry.put("column_name", "geom")
        geometry.put("geometry_type_name", typeName(table.type))
        geometry.put("srs_id", 4326)
        geometry.put("z", if (threeD) 1 else 0)
        geometry.put("m", 0)
        db.insertOrThrow("gpkg_geometry_columns", null, geometry)
        // All rows of one table go in one transaction; without setTransactionSuccessful,
        // endTransaction rolls them back.
        db.beginTransaction()
        try {
            for ((points, values) in table.rows) {
                val cv = ContentValues()
                cv.put("geom", geometryBlob(table.type, points, threeD))
                // values[i] belongs to columns[i], which is why rows are built in column order. A
                // Double stays REAL, and any other non-null value is stored as its text.
                table.columns.forEachIndexed { i, column ->
                    when (val v = values[i]) {
                        null -> cv.putNull(quote(column.first))
                        is Double -> cv.put(quote(column.first), v)
                        else -> cv.put(quote(column.first), v.toString())
                    }
                }
                db.insertOrThrow(quote(tableName), null, cv)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A GeoPackage geometry: the "GP" header (version 0, little-endian, xy envelope, srs 4326)
     * followed by ISO WKB. A feature without vertices has no geometry (null).
     */
    private fun geometryBlob(type: GeometryType, source: List<FeaturePoint>, threeD: Boolean): ByteArray? {
        // A feature with no vertices gets a NULL geometry.
        if (source.isEmpty()) return null
        val points = when (type) {
            GeometryType.POINT -> source.take(1)
            GeometryType.LINE -> source
            // A polygon ring is closed by repeating its first vertex, while POINT uses only the
            // first vertex even if the feature has more.
            GeometryType.POLYGON -> source + source[0]
        }
        val dims = if (threeD) 3 else 2
        // The byte-order byte and the type int make 5 bytes; a line adds a 4-byte point count, and
        // a polygon adds a ring count and a point count. Example: a 2D triangle closes to 4
        // points, 5 + 8 + 4·16 = 77 bytes, plus 8 header and 32 envelope bytes.
        val wkbSize = 5 + when (type) {
            GeometryType.POINT -> 8 * dims
            GeometryType.LINE -> 4 + points.size * 8 * dims
            GeometryType.POLYGON -> 8 + points.size * 8 * dims
        }
        val buffer = ByteBuffer.allocate(8 + 32 + wkbSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(0x03)
        buffer.putInt(4326)
        // The envelope is written as min x, max x, min y, max y with longitude as x, and it covers
        // xy only, even in 3D.
        buffer.putDouble(points.minOf { it.lon }).putDouble(points.maxOf { it.lon })
        buffer.putDouble(points.minOf { it.lat }).putDouble(points.maxOf { it.lat })
        // This WKB byte-order byte means little-endian, matching the buffer's order.
        buffer.put(1)
        val code = when (type) {
            GeometryType.POINT -> 1
            GeometryType.LINE -> 2
            GeometryType.POLYGON -> 3
        }
        // ISO WKB marks Z geometries by adding 1000 to the type, for example 1003 for a polygon
        // with elevation.
        buffer.putInt(if (threeD) code + 1000 else code)
        // Always writes exactly one ring.
        if (type == GeometryType.POLYGON) buffer.putInt(1)
        if (type != GeometryType.POINT) buffer.putInt(points.size)
        for (p in points) {
            // Longitude is written first as x, then latitude, then elevation when threeD is set.
            buffer.putDouble(p.lon).putDouble(p.lat)
            if (threeD) buffer.putDouble(p.elv)
        }
        return buffer.array()
    }
}
