/*
 * Builds a minimal GeoPackage by hand with SQLite: a contents table, a geometry-column table, a
 * point table and a 3D line table. It adds the file as a layer of a project, saves a table choice,
 * and reopens the project to check what the layer reads back. blob writes the GeoPackage geometry
 * header followed by a WKB body, so headers with and without an envelope are both covered. The
 * geometry columns have different names in the two tables, so the reader has to look them up in
 * gpkg_geometry_columns.
 */
package app.geopackage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.maplayer.MapLayer
import app.model.GeometryType
import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class GeoPackageLayerTest {

    @After
    fun tearDown() {
        // ProjectDb.current is static, so it is closed and cleared to give the next test no open
        // project.
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    /** A GPKG blob: header (little endian, envelope code 1 when given) and a WKB body. */
    private fun blob(envelope: Boolean, wkb: ByteBuffer.() -> Unit): ByteArray {
        // 200 bytes covers the largest blob here: 8 header bytes, 32 envelope bytes, then 1 + 4 +
        // 4 + 48 bytes of WKB makes 97.
        val b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN)
        // The header is 'G', 'P', version 0, then a flags byte: bit 0 set means little endian and
        // bits 1–3 hold the envelope code, so 0x03 is code 1 and 0x01 is no envelope. The SRS id
        // follows.
        b.put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(if (envelope) 0x03 else 0x01).putInt(4326)
        // Envelope code 1 means min x, max x, min y and max y, four doubles in all.
        if (envelope) repeat(4) { b.putDouble(0.0) }
        // WKB byte order 1 marks the body as little endian.
        b.put(1)
        b.wkb()
        // The buffer is trimmed to the bytes actually written.
        return b.array().copyOf(b.position())
    }

    private fun writeGeoPackage(file: File) {
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE gpkg_contents(table_name TEXT PRIMARY KEY, data_type TEXT, identifier TEXT, srs_id INTEGER)")
        db.execSQL("CREATE TABLE gpkg_geometry_columns(table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)")
        db.execSQL("CREATE TABLE taps(fid INTEGER PRIMARY KEY, geom BLOB, name TEXT, flow REAL)")
        db.execSQL("CREATE TABLE pipes(fid INTEGER PRIMARY KEY, shape BLOB, size INTEGER)")
        db.execSQL("INSERT INTO gpkg_contents VALUES('taps','features','taps',4326),('pipes','features','pipes',4326)")
        // The pipes column is flagged z = 1, to match the Z coordinates in its WKB.
        db.execSQL("INSERT INTO gpkg_geometry_columns VALUES('taps','geom','POINT',4326,0,0),('pipes','shape','LINESTRING',4326,1,0)")
        val tap = ContentValues()
        // This is WKB type 1, a point, with x as longitude 85.3 and y as latitude 27.7.
        tap.put("geom", blob(false) { putInt(1).putDouble(85.3).putDouble(27.7) })
        tap.put("name", "Tap 1")
        tap.put("flow", 0.5)
        db.insert("taps", null, tap)
        val pipe = ContentValues()
        // ISO LineString Z
        pipe.put("shape", blob(true) { putInt(1002).putInt(2).putDouble(85.0).putDouble(27.0).putDouble(1.0).putDouble(85.2).putDouble(27.1).putDouble(2.0) })
        pipe.put("size", 110)
        db.insert("pipes", null, pipe)
        db.close()
    }

    @Test
    fun readsFeatureTablesAndKeepsTheChosenTables() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "water.gpkg")
        writeGeoPackage(file)
        ProjectDb.openProject("Gpkg")
        val added = GeoPackageLayer(null, "Water", file.path, true, 9000, "")
        // The layer is saved once as added, then again after pipes is chosen, so the second save
        // must update the record rather than add a new one.
        added.save()
        added.visibleTables.add("pipes")
        added.save()
        // Switching to another project and back makes MapLayer.all come from the reopened project.
        ProjectDb.openProject("Other")
        ProjectDb.openProject("Gpkg")

        val layer = MapLayer.all.single() as GeoPackageLayer
        assertEquals(listOf("pipes"), layer.visibleTables)
        // The tables come back in name order, not in the order of the contents rows.
        assertEquals(listOf("pipes", "taps"), layer.tables)
        assertEquals(GeometryType.LINE, layer.geometryTypeOf("pipes"))
        val pipe = layer.getTable("pipes").features.single().parts.single()
        assertEquals(27.1, pipe[1].lat, 1e-9)
        assertEquals(85.2, pipe[1].lon, 1e-9)
        val taps = layer.getTable("taps")
        // The geometry blob is left out of the columns.
        assertEquals(listOf("fid", "name", "flow"), taps.columns)
        // fid comes back as a Long, and flow as a Double.
        assertEquals(listOf<Any?>(1L, "Tap 1", 0.5), taps.records.single())
        assertEquals(85.3, taps.features.single().parts.single().single().lon, 1e-9)
    }
}
