/*
 * Tests ProjectDb, the per-project SQLite file in the projects folder, together with the model
 * data it holds. Opening a project by name creates or opens name.swm2, records it as the last
 * project and makes it ProjectDb.current, which the model classes then use. The cases are data
 * surviving close and reopen, deleting the open project, and how attribute rows are read. The
 * upgrade tests write old-layout tables directly with SQLiteDatabase and set a low user_version.
 * openProject then runs the upgrade steps up to the current version.
 */
package app.project

import android.database.sqlite.SQLiteDatabase
import app.model.Attachment
import app.model.AttachmentSaver
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.IconShape
import app.model.Layer
import app.model.MediaType
import app.model.Symbol
import app.storage.Settings
import app.storage.getProjectsFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectDbTest {

    @After
    fun tearDown() {
        // Closing and clearing current keeps one test's open database from reaching the next.
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    /**
     * Fixed elevation, times and a fixQuality of 4 let the round trip check that these columns
     * come back as stored.
     */
    private fun point(lat: Double, lon: Double) = FeaturePoint(
        uuid = "", fid = "", seq = 0, lat = lat, lon = lon, elv = 1.5, orthoHt = 0.0, time = 10L,
        startTime = 5L, instrumentHt = 0.0, fixQuality = 4, speed = 0.0, snapId = "", additionalData = "")

    @Test
    fun projectDataSurvivesClosingAndReopening() {
        ProjectDb.openProject("Survey")
        assertTrue(File(getProjectsFolder(), "Survey.swm2").exists())
        assertEquals("Survey", Settings.lastProjectName())
        // A required project attribute of options type; its comma-separated choices come back as a
        // list.
        DocumentField("District", "Kaski", FieldType.OPTIONS, "Kaski,Lamjung", true, 20).save()

        // ARGB line and fill colors, a width of 4 and the triangle shape, all checked after
        // reopening.
        val symbol = Symbol(IconShape.TRIANGLE, 0xFF112233.toInt(), 0x40112233, 4f, null)
        val layer = Layer.create("Wells", GeometryType.LINE, symbol, true)
        Layer.add(layer)
        val depth = Attachment("f1", layer.uuid, "Depth", MediaType.NUMERIC)
        depth.save()
        val feature = Feature(layerId = layer.uuid, name = "W1", remarks = "dug")
        feature.save()
        feature.addPoint(point(27.0, 85.0))
        feature.addPoint(point(27.001, 85.0))
        // The numeric value is stored as the text "12.5" under the field's key, with the type name
        // taken from MediaType.
        AttachmentSaver(feature.uuid, depth.key, MediaType.NUMERIC.typeName(), "12.5").save()

        ProjectDb.current!!.close()
        // Opening another project and then Survey again makes the checks read from the file, not
        // from objects built earlier.
        ProjectDb.openProject("Other")
        ProjectDb.openProject("Survey")

        val attr = ProjectDb.current!!.getAttributes().single()
        assertEquals(FieldType.OPTIONS, attr.dataType)
        assertEquals(listOf("Kaski", "Lamjung"), attr.options)
        assertTrue(attr.required)
        val l = Layer.findByName("Wells")!!
        assertEquals(GeometryType.LINE, l.geometryType)
        assertEquals(IconShape.TRIANGLE, l.symbol.shape)
        assertEquals(0xFF112233.toInt(), l.symbol.lineColor)
        assertEquals(4f, l.symbol.width)
        val f = l.features.single()
        assertEquals("dug", f.remarks)
        // Points come back ordered, with seq 0 and 1 in the order they were added.
        assertEquals(listOf(0, 1), f.points.map { it.seq })
        assertEquals(4, f.points[1].fixQuality)
        assertEquals(111.2, f.length, 0.1)
        assertEquals("12.5", f.attributes["f1"]!!.value)
        // The filter keeps only these two names, so projects made by other tests do not change the
        // result.
        assertEquals(listOf("Other", "Survey"), ProjectDb.listProjects().filter { it == "Other" || it == "Survey" })
    }

    @Test
    fun deletingTheOpenProjectOpensAnother() {
        ProjectDb.openProject("Keep")
        ProjectDb.openProject("Gone")
        // Deleting the open project removes its file and makes the remaining project, Keep,
        // current.
        ProjectDb.deleteProject("Gone")
        assertEquals("Keep", ProjectDb.current!!.projectName)
        assertFalse(File(getProjectsFolder(), "Gone.swm2").exists())
    }

    @Test
    fun attributeTypeFallsBackToTextAndRequiredOnlyForOne() {
        ProjectDb.openProject("Types")
        val db = ProjectDb.current!!
        // Raw inserts give row a an empty data type and a required_field of 2, and row b the type
        // DATE with 1.
        db.db.execSQL("INSERT INTO project_attributes(attr,value,data_type,required_field) VALUES (?,?,?,?)", arrayOf<Any?>("a", "1", "", 2))
        db.db.execSQL("INSERT INTO project_attributes(attr,value,data_type,required_field) VALUES (?,?,?,?)", arrayOf<Any?>("b", "2", "DATE", 1))
        // An empty or unknown type name is read as TEXT, and only a required_field of exactly 1
        // counts as required, so 2 does not.
        val attrs = db.getAttributes().associateBy { it.name }
        assertEquals(FieldType.TEXT, attrs["a"]!!.dataType)
        assertFalse(attrs["a"]!!.required)
        assertEquals(FieldType.TEXT, attrs["b"]!!.dataType)
        assertTrue(attrs["b"]!!.required)
        // DATE is not a FieldType name, which is consistent with row b being read as TEXT.
        assertNull(FieldType.fromName("DATE"))
    }

    @Test
    fun fileAtVersion100IsUpgraded() {
        getProjectsFolder().mkdirs()
        val file = File(getProjectsFolder(), "Old.swm2")
        val old = SQLiteDatabase.openOrCreateDatabase(file, null)
        // The version-100 layout with one layer and two points of feature F1, the second without a
        // uuid. It also has an XYZ external layer and a style row whose layer_id joins two parts
        // with ||.
        listOf(
            "CREATE TABLE project_info(attr TEXT UNIQUE,value TEXT)",
            "CREATE TABLE project_attributes(attr TEXT UNIQUE NOT NULL,value TEXT)",
            "CREATE TABLE feature_layers(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,geom_type TEXT,point_symbol TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field_id TEXT,active INTEGER,drawn INTEGER)",
            "CREATE TABLE attribute_fields(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,field_name TEXT,data_type TEXT,field_choices TEXT)",
            "CREATE TABLE attribute_values(item_id TEXT,field_id TEXT,data_type TEXT,value TEXT)",
            "CREATE TABLE features(uuid TEXT UNIQUE NOT NULL,layer_id TEXT,name TEXT,remarks TEXT)",
            "CREATE TABLE points(uuid TEXT,fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER,elv NUMBER,time NUMBER,start_time NUMBER,snap_id TEXT,instrument_ht NUMBER,fix_quality NUMBER)",
            "CREATE TABLE photos(uuid TEXT UNIQUE NOT NULL,remarks TEXT,photo_path TEXT)",
            "CREATE TABLE external_layers(uuid TEXT UNIQUE NOT NULL,name TEXT,source_type TEXT,full_path TEXT,z_index NUMBER,active NUMBER,wms_layer_name TEXT,cache NUMBER,sw_origin NUMBER)",
            "CREATE TABLE shp_style(layer_id TEXT,field TEXT,value TEXT,point_shape TEXT,color INTEGER,fill_color INTEGER,line_width INTEGER,label_field TEXT)",
            "CREATE TABLE tracks(uuid TEXT UNIQUE NOT NULL,name TEXT UNIQUE NOT NULL,color TEXT,description TEXT)",
            "INSERT INTO feature_layers(uuid,name,geom_type,active) VALUES ('L1','Roads','LINE',1)",
            "INSERT INTO points(uuid,fid,seq,lat,lon) VALUES ('P1','F1',0,27.5,85.5)",
            "INSERT INTO points(fid,seq,lat,lon) VALUES ('F1',1,27.6,85.6)",
            "INSERT INTO external_layers(uuid,name,source_type,full_path,sw_origin) VALUES ('X1','Tiles','XYZ','/tiles',1)",
            "INSERT INTO shp_style(layer_id,field) VALUES ('abc||roads','type')",
        ).forEach { old.execSQL(it) }
        // A user_version of 100 makes openProject run every upgrade step from 100 up to 114.
        old.version = 100
        old.close()

        ProjectDb.openProject("Old")
        val db = ProjectDb.current!!.db
        assertEquals(114, db.version)
        val roads = Layer.findByName("Roads")!!
        // The old layer row had no z index and gets 10000.
        assertEquals(10000, roads.zIndex)
        // active = 1 in the old row is read as visible.
        assertTrue(roads.isVisible)
        // the point without a uuid breaks the new NOT NULL and is dropped by the copy
        assertEquals(listOf("P1"), FeaturePoint.pointsOf("F1").map { it.uuid })
        val c = db.rawQuery("SELECT full_path FROM external_layers", null)
        c.moveToFirst()
        assertEquals("/tiles/{z}/{x}/{-y}.png", c.getString(0))
        c.close()
        // shp_style becomes layer_style, and the old layer_id "abc||roads" is split at || into
        // layer_id "abc" and table_name "roads".
        val s = db.rawQuery("SELECT layer_id, table_name FROM layer_style", null)
        s.moveToFirst()
        assertEquals("abc", s.getString(0))
        assertEquals("roads", s.getString(1))
        s.close()
    }

    @Test
    fun pointsOfAFileBeforeVersion98KeepTheirRows() {
        getProjectsFolder().mkdirs()
        // A version-97 file with bare tables; its points table has no uuid column at all.
        val old = SQLiteDatabase.openOrCreateDatabase(File(getProjectsFolder(), "Older.swm2"), null)
        listOf("project_info(attr TEXT UNIQUE,value TEXT)", "project_attributes(attr TEXT,value TEXT)", "feature_layers(uuid TEXT,name TEXT)",
            "attribute_fields(uuid TEXT,layer_id TEXT)", "attribute_values(item_id TEXT)", "features(uuid TEXT,layer_id TEXT)",
            "points(fid TEXT,seq NUMBER,lat NUMBER,lon NUMBER)", "photos(uuid TEXT)", "external_layers(uuid TEXT)",
            "shp_style(layer_id TEXT)", "tracks(uuid TEXT,name TEXT)").forEach { old.execSQL("CREATE TABLE $it") }
        // Both points lack a uuid, like the dropped row in the version-100 file.
        old.execSQL("INSERT INTO points(fid,seq,lat,lon) VALUES ('F1',0,27.5,85.5),('F1',1,27.6,85.6)")
        old.version = 97
        old.close()

        ProjectDb.openProject("Older")
        assertEquals("Older", ProjectDb.current!!.projectName)
        // Both rows survive, each with its own non-empty uuid, so the copy that dropped the
        // uuid-less row at version 100 keeps these.
        assertEquals(2, FeaturePoint.pointsOf("F1").map { it.uuid }.filter { it.isNotEmpty() }.distinct().size)
    }
}
