/*
 * Calls each export service, either directly or through its dialog fragment, on a plain
 * FragmentActivity. It checks the files written to the export folder by opening them with the
 * matching reader: ZipFile for CSV, KMZ, ODS and project archives, SQLite for GeoPackage, and jxl
 * for XLS. setUp() builds the activity and the shared project before every test and tearDown()
 * closes the project, so every test starts from the same layers, photos and track. The dialog
 * tests bounce the activity through pause and resume to check that the dialog's state survives a
 * return to the foreground.
 */
package np.com.softwel.nwash_wq.exports

import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import app.model.Layer
import app.project.FileCopier
import app.project.ProjectDb
import app.storage.getExportFolder
import app.storage.getPhotosFolder
import app.storage.getProjectsFolder
import dialogs.CsvExportDialogFragment
import dialogs.GeoJsonExportDialog
import dialogs.GeopackageExportDialog
import dialogs.KmzExportDialog
import dialogs.ShapeExportDialog
import dialogs.SpreadsheetExportDialog
import formats.SpreadsheetFormat
import jxl.Workbook
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.exports.gpkg.GpkgExportService
import np.com.softwel.nwash_wq.exports.kml.KmzExportService
import np.com.softwel.nwash_wq.exports.spreadsheet.SpreadsheetExportService
import np.com.softwel.nwash_wq.exports.swmz.ProjectExportService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExportServicesTest {

    /**
     * Kept alongside the activity so tests can drive its lifecycle (pause, stop, start, resume)
     * after setup.
     */
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        activity = controller.get()
        ExportFixture.createProject()
    }

    @After
    fun tearDown() {
        ExportFixture.closeProject()
    }

    /**
     * Reads a whole archive entry as text in the default charset. The name must match the entry's
     * path exactly, folder included.
     */
    private fun ZipFile.text(name: String) = getInputStream(getEntry(name)).reader().readText()

    @Test
    fun csvDialogExportsAZipOfQuotedCsvFilesAndTellsTheFile() {
        val dialog = CsvExportDialogFragment.newInstance(false)
        dialog.show(activity.supportFragmentManager, "")
        shadowOf(Looper.getMainLooper()).idle()
        // Sending the activity to the background and back re-runs the dialog's start and resume
        // steps, which must not list the layers a second time.
        controller.pause().stop().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // coming back to the foreground lists each layer once
        assertEquals(3, dialog.layersLayout.childCount)
        dialog.chkPhotos.isChecked = true
        dialog.chkTracks.isChecked = true
        dialog.chkMediaFiles.isChecked = true
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val file = File(getExportFolder(), "Survey CSV.zip")
        assertEquals(activity.getString(R.string.exported_to, file.absolutePath), ShadowToast.getTextOfLatestToast())
        ZipFile(file).use { zip ->
            val wells = zip.text("Survey_Wells.csv").split("\r\n")
            assertEquals("ID,Geometry,Remarks,Depth,\"Note, free\",Picture", wells[0])
            assertTrue(wells[1], wells[1].endsWith(",r W1,12.5,\"deep, clean\",w1.jpg"))
            assertTrue(zip.text("Survey_Pipes.csv").contains("\r\nP1,\"LINESTRING Z (85.3 27.7 1300.0, "))
            assertTrue(zip.text("Survey_TRACKS.csv").contains("\r\nWalk,\"LINESTRING Z ("))
            assertTrue(zip.text("Survey_PHOTOS.csv").contains(",tap,ph1.jpg\r\n"))
            // Exactly two photos must be copied under Photos/: the picture from the photo layer
            // and the one attached to well W1.
            assertEquals(setOf("Photos/ph1.jpg", "Photos/w1.jpg"),
                zip.entries().toList().map { it.name }.filter { it.startsWith("Photos/") }.toSet())
        }
    }

    @Test
    fun exportDialogsKeepTheTypedNameAndChoicesWhenTheAppComesBack() {
        // Each dialog is shown, edited, bounced through the lifecycle and dismissed in turn, so
        // only one export dialog is attached at a time.
        for (dialog in listOf(CsvExportDialogFragment.newInstance(false), GeoJsonExportDialog.newInstance(false),
                KmzExportDialog.newInstance(false), ShapeExportDialog.newInstance(false),
                GeopackageExportDialog.newInstance(false), SpreadsheetExportDialog.newInstance(false))) {
            dialog.show(activity.supportFragmentManager, "")
            shadowOf(Looper.getMainLooper()).idle()
            val shown = dialog.requireDialog()
            shown.findViewById<EditText>(R.id.txtExportName).setText("Mine")
            shown.findViewById<CheckBox>(R.id.chkAllLayers).isChecked = false
            // The typed name, the cleared all-layers box and a layer count of 3 must all survive
            // this round trip. The dialog's class name labels any failing assert.
            controller.pause().stop().start().resume()
            shadowOf(Looper.getMainLooper()).idle()
            val name = dialog.javaClass.simpleName
            assertEquals(name, "Mine", shown.findViewById<EditText>(R.id.txtExportName).text.toString())
            assertFalse(name, shown.findViewById<CheckBox>(R.id.chkAllLayers).isChecked)
            assertEquals(name, 3, shown.findViewById<LinearLayout>(R.id.layersLayout).childCount)
            dialog.dismiss()
        }
    }

    @Test
    fun kmzHoldsTheKmlAndThePhotosAndKmlIsPlain() {
        // With false as the last argument the output is Map.kmz. The second call passes true and
        // gets a plain Map.kml instead.
        KmzExportService.export(activity, "Map", true, true, arrayListOf("Wells", "Parcels"), false)
        ZipFile(File(getExportFolder(), "Map.kmz")).use { zip ->
            val kml = zip.text("doc.kml")
            assertTrue(kml.contains("<Placemark><name>W1</name>"))
            assertTrue(kml.contains("<Data name=\"Note, free\"><value>deep, clean</value></Data>"))
            // The parcel ring ends on its first point, so three corners give four coordinates.
            assertTrue(kml.contains("<coordinates>85.3,27.7,0.0 85.301,27.7,0.0 85.301,27.701,0.0 85.3,27.7,0.0</coordinates>"))
            assertTrue(kml.contains("<name>Walk</name>"))
            assertTrue(kml.contains("files/ph1.jpg"))
            assertTrue(zip.getEntry("files/ph1.jpg") != null)
        }
        KmzExportService.export(activity, "Map", false, false, arrayListOf("Pipes"), true)
        val kml = File(getExportFolder(), "Map.kml").readText()
        // Pipes keep their elevations (1300.0, 1301.0) in the KML coordinates, while the points
        // and the parcel above are written with 0.0.
        assertTrue(kml.contains("<LineString><coordinates>85.3,27.7,1300.0 85.301,27.701,1301.0"))
    }

    @Test
    fun geopackageHasTheGpkgTablesAndAFeatureTablePerLayer() {
        GpkgExportService.export(activity, "pkg", false, true, true, true, arrayListOf("Wells", "Pipes"))

        val db = SQLiteDatabase.openDatabase(File(getExportFolder(), "pkg.gpkg").absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            db.rawQuery("PRAGMA application_id", null).use { it.moveToFirst(); assertEquals(0x47504B47, it.getInt(0)) }
            db.rawQuery("SELECT table_name FROM gpkg_contents ORDER BY table_name", null).use {
                // There are four rows: the two requested layers plus two more, one of them the
                // Tracks table counted below.
                assertEquals(4, it.count)
            }
            db.rawQuery("SELECT geometry_type_name, z FROM gpkg_geometry_columns WHERE table_name='Pipes'", null).use {
                it.moveToFirst()
                assertEquals("LINESTRING", it.getString(0))
                assertEquals(1, it.getInt(1))
            }
            db.rawQuery("SELECT geom, \"Depth\", \"Note, free\" FROM \"Wells\" ORDER BY fid", null).use {
                it.moveToFirst()
                // A GeoPackage geometry blob holds an 8-byte header with the SRS id at byte 4,
                // then a 32-byte envelope here, then WKB. So the WKB byte-order flag sits at 8 +
                // 32 = 40, its geometry type at 41 (1001, a point with Z), and the first X at 45.
                val geom = ByteBuffer.wrap(it.getBlob(0)).order(ByteOrder.LITTLE_ENDIAN)
                assertEquals('G'.code.toByte(), geom.get(0))
                assertEquals(4326, geom.getInt(4))
                assertEquals(1001, geom.getInt(8 + 32 + 1))
                assertEquals(85.3, geom.getDouble(8 + 32 + 5), 0.0)
                assertEquals(12.5, it.getDouble(1), 0.0)
                assertEquals("deep, clean", it.getString(2))
            }
            db.rawQuery("SELECT count(*) FROM Tracks", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        } finally {
            db.close()
        }
    }

    @Test
    fun xlsWithUtmZoneAndOdsCarryTheCells() {
        // Zone 45 adds projected columns. 85.3° E lies 1.7° west of the zone's 87° central
        // meridian, about 167 km at latitude 27.7. The easting is therefore near 500 000 − 167 000
        // ≈ 332 000 m, and dividing by 1000 with integer truncation gives 332.
        SpreadsheetExportService.export(activity, "sheet", true, true, arrayListOf("Wells", "Pipes"), SpreadsheetFormat.XLS, 45)
        val book = Workbook.getWorkbook(File(getExportFolder(), "sheet.xls"))
        val wells = book.getSheet("Wells")
        assertEquals("Easting (zone 45)", wells.getCell(6, 0).contents)
        assertEquals(332, (wells.getCell(6, 1) as jxl.NumberCell).value.toInt() / 1000)
        assertEquals("deep, clean", wells.getCell(9, 1).contents)
        // Sheets follow the requested layer order, then Photos and Tracks.
        assertEquals(listOf("Wells", "Pipes", "Photos", "Tracks"), book.sheetNames.toList())
        book.close()

        // Zone 0 leaves out the projected columns, so no Easting text may appear in the ODS
        // content.
        SpreadsheetExportService.export(activity, "sheet", false, false, arrayListOf("Wells"), SpreadsheetFormat.ODS, 0)
        ZipFile(File(getExportFolder(), "sheet.ods")).use { zip ->
            val content = zip.text("content.xml")
            assertTrue(content.contains("table:name=\"Wells\""))
            assertTrue(content.contains("office:value=\"12.5\""))
            assertTrue(content.contains("<text:p>deep, clean</text:p>"))
            assertTrue(!content.contains("Easting"))
        }
    }

    @Test
    fun projectArchiveImportsBackAsAProject() {
        ProjectExportService.startExport(activity, "Survey")
        val archive = File(getExportFolder(), "Survey.swmz")
        // The photo is deleted first, so finding it after the import proves the archive restored
        // it.
        File(getPhotosFolder(), "w1.jpg").delete()

        FileCopier.importProjectArchive(activity, Uri.fromFile(archive))

        // A project named Survey is still in place, so the imported copy must be named Survey (2).
        assertEquals("Survey (2)", ProjectDb.current!!.projectName)
        assertTrue(File(getProjectsFolder(), "Survey (2).swm2").isFile)
        assertEquals(listOf("Parcels", "Pipes", "Wells"), Layer.getAll().map { it.name }.sorted())
        assertEquals("deep, clean", Layer.findByName("Wells")!!.features[0].attributes["note"]!!.value)
        assertTrue(File(getPhotosFolder(), "w1.jpg").isFile)
    }
}
