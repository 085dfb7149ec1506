/*
 * Walks an upload through the map screen against the server the rule starts. A project file from
 * the server's data is copied into the projects folder under the name the intent opens, a login is
 * stored, and the map activity opens that project. One new sample is added, then the drawer item
 * and the confirm dialog's positive button start the upload. Success means every sample has lost
 * isNew and exactly one matching archive is stored on the server side.
 */
package app.localdb

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.preference.PreferenceManager
import app.project.ProjectDb
import app.sanitary.WaterQualitySample
import app.storage.AppUtils
import app.storage.getProjectsFolder
import com.google.android.material.navigation.NavigationView
import dialogs.ConfirmDialog
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The drawer's Upload on the map screen: saved login, confirm, the open project sent to the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadFromMapScreenTest {
    /**
     * The getter carries the annotation so JUnit finds the rule, which runs around each test.
     */
    @get:Rule
    val server = NwashServerRule()

    @After
    fun close() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        // The map layer is held statically, so it is cleared along with the project.
        AppUtils.setMapLayer(null)
    }

    @Test
    fun uploadSendsTheOpenProjectAndMarksItsSamplesSent() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // no background map (tile servers are hosts these machines lack), folder notice already seen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0)
            .putBoolean("AndroidRFolderMsg2", true).commit()
        getProjectsFolder().mkdirs()
        // The copy takes the _wq name that the intent's projectName refers to.
        File("stubs/nwash-server/data/projects/WQ27001A.swm2").copyTo(File(getProjectsFolder(), "WQ27001A_wq.swm2"))
        assertEquals(LoginResult.Ok, LoginService.login("surveyor@nwash.test", "secret-1", false))
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "WQ27001A_wq")
        val activity = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().get()
        // The sample is inserted once the activity has opened the project, and the final wait
        // expects it to be marked sent.
        WaterQualitySample().apply { pointId = "WQ27001A-tap-1"; pointType = "Taps"; sampleCode = "S-1" }.insert()

        val menu = activity.findViewById<NavigationView>(R.id.navigationView)!!.menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_upload))
        // The confirm dialog shows up only after the drawer handler's work is done, so the test
        // waits for it rather than looking right away.
        NwashServerRule.waitFor { activity.supportFragmentManager.fragments.any { it is ConfirmDialog } }
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        NwashServerRule.waitFor { WaterQualitySample.getAll().none { it.isNew } }
        // listFiles returns null for a missing folder, and !! would then throw; the filter keeps
        // only stored archives for this project.
        val stored = File(server.uploads, "project").listFiles { f -> f.name.endsWith("WQ27001A_wq.swmz") }!!
        assertEquals(1, stored.size)
    }
}
