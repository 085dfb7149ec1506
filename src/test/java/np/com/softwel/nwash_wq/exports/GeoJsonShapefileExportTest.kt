/*
 * Checks the GeoJSON and shapefile exports of the shared fixture project, which setUp() creates
 * and tearDown() closes around each test. The GeoJSON test goes through its dialog in share mode.
 * It checks both the content URI handed to the share intent and the zip written to the export
 * folder. The shapefile test calls the service directly and reads the binary headers of the .shp
 * and .dbf files inside its zip, by byte offset.
 */
package np.com.softwel.nwash_wq.exports

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.storage.getExportFolder
import dialogs.GeoJsonExportDialog
import np.com.softwel.nwash_wq.exports.shapefile.ShapeFileExportService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class GeoJsonShapefileExportTest {

    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ExportFixture.createProject()
    }

    @After
    fun tearDown() {
        ExportFixture.closeProject()
    }

    private fun ZipFile.text(name: String) = getInputStream(getEntry(name)).reader().readText()

    @Test
    fun geoJsonDialogSharesItsZipThroughTheFileProvider() {
        // Passing true makes the dialog share its result, so confirming it must start an
        // ACTION_SEND intent.
        val dialog = GeoJsonExportDialog.newInstance(true)
        dialog.show(activity.supportFragmentManager, "")
        shadowOf(Looper.getMainLooper()).idle()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI under the app's FileProvider authority, not a file path.
        assertEquals("np.com.softwel.nwash_wq.provider", uri.authority)
        ZipFile(File(getExportFolder(), "Survey GeoJSON.zip")).use { zip ->
            val wells = JSONObject(zip.text("Survey_Wells.geojson"))
            val first = wells.getJSONArray("features").getJSONObject(0)
            assertEquals(12.5, first.getJSONObject("properties").getDouble("Depth"), 0.0)
            assertEquals(85.3, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0.0)
            val parcel = JSONObject(zip.text("Survey_Parcels.geojson")).getJSONArray("features").getJSONObject(0)
            // The parcel's outer ring has four positions because the closing point repeats the
            // first.
            assertEquals(4, parcel.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).length())
        }
    }

    @Test
    fun shapefilesIn2DAnd3DWithTheirAttributeTables() {
        // Where both variants are asked for, a layer comes out twice: Wells.shp with Z and
        // Wells_2d.shp without.
        ShapeFileExportService.export(activity, "shp", true, true, false, true, true, arrayListOf("Wells", "Pipes", "Parcels"))

        ZipFile(File(getExportFolder(), "shp.zip")).use { zip ->
            fun bytes(name: String) = ByteBuffer.wrap(zip.getInputStream(zip.getEntry(name)).readBytes())
            val shp = bytes("Wells.shp")
            // The main header is big-endian: file code 9994 at byte 0, and at byte 24 the file
            // length counted in 16-bit words, hence limit() / 2.
            assertEquals(9994, shp.getInt(0))
            assertEquals(shp.limit() / 2, shp.getInt(24))
            // From byte 32 on, fields are little-endian. Shape type 11 is PointZ. Byte 112 =
            // 100-byte header + 8-byte record header + 4-byte shape type, which is where the first
            // X lies.
            shp.order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(11, shp.getInt(32))
            assertEquals(85.3, shp.getDouble(112), 0.0)
            // The variants differ in shape type: 1 is Point, 13 PolyLineZ, 5 Polygon and 3
            // PolyLine. The photo and track layers are written too.
            assertEquals(1, bytes("Wells_2d.shp").order(ByteOrder.LITTLE_ENDIAN).getInt(32))
            assertEquals(13, bytes("Pipes.shp").order(ByteOrder.LITTLE_ENDIAN).getInt(32))
            assertEquals(5, bytes("Parcels_2d.shp").order(ByteOrder.LITTLE_ENDIAN).getInt(32))
            assertEquals(11, bytes("photos.shp").order(ByteOrder.LITTLE_ENDIAN).getInt(32))
            assertEquals(3, bytes("tracks_2d.shp").order(ByteOrder.LITTLE_ENDIAN).getInt(32))
            val dbf = bytes("Wells.dbf").order(ByteOrder.LITTLE_ENDIAN)
            // The dBase record count, a little-endian int at byte 4, must be 2.
            assertEquals(2, dbf.getInt(4))
            val dbfText = String(dbf.array(), Charsets.UTF_8)
            // "Note, free" is stored under the field name Note__free, with the comma and the space
            // each turned into an underscore. fields.txt records the original and the stored name
            // on one CRLF line.
            assertTrue(dbfText.contains("Note__free"))
            assertTrue(dbfText.contains("deep, clean"))
            assertTrue(zip.text("fields.txt").contains("Note, free,Note__free\r\n"))
            assertTrue(zip.getEntry("Photos/ph1.jpg") != null)
        }
    }
}
