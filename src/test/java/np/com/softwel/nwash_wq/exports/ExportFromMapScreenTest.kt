/*
 * Drives the map screen the way a user would. It starts MapsActivity on a freshly created project,
 * opens a drawer menu item, picks a row from the list dialog that item shows, and checks what
 * lands in the export folder or in the outgoing share intent. start() must run first in each test,
 * because it grants permissions, stores the background map preference and creates the project
 * before the activity reads them. chooseFromDrawer() relies on the menu item's dialog being the
 * latest one shown. tearDown() undoes the shared static state so one test cannot leak into the
 * next.
 */
package np.com.softwel.nwash_wq.exports

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.getExportFolder
import com.google.android.material.navigation.NavigationView
import dialogs.GeopackageExportDialog
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** The drawer's Export and Share lists of the map screen reach the export services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportFromMapScreenTest {

    @After
    fun tearDown() {
        // Closing the project and clearing the static map layer keeps the next test from starting
        // with this test's project or layer still set.
        ExportFixture.closeProject()
        AppUtils.setMapLayer(null)
    }

    private fun start(): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        // Written with commit(), which stores the value synchronously, so it is saved before the
        // activity reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        ExportFixture.createProject()
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "Survey")
        val activity = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().visible().get()
        // Advances the main looper by 100 ms so work the screen posts with a delay during startup
        // has run before the drawer is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun chooseFromDrawer(activity: MapsActivity, menuItem: Int, position: Int) {
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        activity.onNavigationItemSelected(menu.findItem(menuItem))
        // The menu handler shows its list dialog through the looper, so idling first makes that
        // dialog the latest one. The second idle lets the row's click handler finish its work.
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun exportListWritesTheProjectArchiveAndShareListSharesAGeopackage() {
        val activity = start()

        // Row 0 of the Export list writes the project archive into the export folder, named after
        // the open project.
        chooseFromDrawer(activity, R.id.nav_export, 0)
        ZipFile(File(getExportFolder(), "${ProjectDb.current!!.projectName}.swmz")).use { zip ->
            assertTrue(zip.getEntry("Survey.swm2") != null)
            assertTrue(zip.getEntry("Photos/w1.jpg") != null)
        }

        // Row 6 of the Share list opens the GeoPackage dialog. Confirming that dialog must end in
        // an ACTION_SEND intent that carries the .gpkg file.
        chooseFromDrawer(activity, R.id.nav_share, 6)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<GeopackageExportDialog>().single()
        val alert = dialog.dialog as android.app.AlertDialog
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("application/geopackage+sqlite3", sent.type)
        assertTrue(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith("/Survey GPKG.gpkg"))
    }

    @Test
    fun shareProjectWithNoProjectOpenSaysItCannotShare() {
        val activity = start()
        // Closing the project after startup leaves the screen up with no current project, and the
        // share choice must then report this with a toast.
        ExportFixture.closeProject()
        chooseFromDrawer(activity, R.id.nav_share, 0)
        assertEquals(activity.getString(R.string.unable_to_share_project), ShadowToast.getTextOfLatestToast())
    }
}
