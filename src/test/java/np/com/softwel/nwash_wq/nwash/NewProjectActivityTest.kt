/*
 * Exercises the new-project screen with NwashServerRule in place: login, reference-list sync,
 * project-list sync, download, and opening a project on the map. Most of these finish later and
 * report by toast, so tests poll for the toast text with NwashServerRule.waitFor before asserting.
 * Some tests repoint the nwash.server system property, either to answering() for malformed replies
 * or to an unused port. These tests check that failures return false and leave the stored lists
 * and database transactions intact. close() drops the current project so a test that opens one
 * does not leak it.
 */
package np.com.softwel.nwash_wq.nwash

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import app.localdb.LoginDialogFragment
import app.localdb.LoginService
import app.localdb.MapDownloadTask
import app.localdb.MunicipalityInfo
import app.localdb.NwashServerRule
import app.localdb.ProjectDatabaseHelper
import app.localdb.ProjectType
import app.localdb.baseUrl
import app.localdb.getMunicipalityCode
import app.localdb.getWqType
import app.project.ProjectDb
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NewProjectActivityTest {
    @get:Rule
    val server = NwashServerRule()

    private lateinit var activity: NewProjectActivity

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        activity = Robolectric.buildActivity(NewProjectActivity::class.java).setup().get()
    }

    @After
    fun close() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    private fun loginWithDialog(password: String) {
        // The dialog fragment is attached through the looper, so the looper is idled before
        // looking the fragment up. The click only starts the login, so callers wait for its toast.
        shadowOf(activity).clickMenuItem(R.id.mnuLogin)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<LoginDialogFragment>().single()
        dialog.loginDialog.findViewById<EditText>(R.id.input_email).setText("surveyor@nwash.test")
        dialog.loginDialog.findViewById<EditText>(R.id.input_password).setText(password)
        dialog.loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Points the app at a server that answers 200 with body to every request (the rule resets the property). */
    private fun answering(body: String): HttpServer {
        // Port 0 lets the system pick a free port, which is read back through http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The body's char count is sent as the content length, so bodies must be ASCII for it to
        // match the bytes written.
        http.createContext("/") { it.sendResponseHeaders(200, body.length.toLong()); it.responseBody.use { o -> o.write(body.toByteArray()) } }
        http.start()
        System.setProperty("nwash.server", "http://127.0.0.1:${http.address.port}/")
        return http
    }

    /**
     * Returns a check rather than a result, so waitFor can call it again until the toast shows up.
     */
    private fun toastIs(text: String) = { ShadowToast.getTextOfLatestToast() == text }

    /** Logged in with the saved credentials and the reference lists synced (menu Sync). */
    private fun loggedInAndSynced() {
        assertEquals(app.localdb.LoginResult.Ok, LoginService.login("surveyor@nwash.test", "secret-1", false))
        shadowOf(activity).clickMenuItem(R.id.mnuSync)
        NwashServerRule.waitFor(toastIs("Sync Completed"))
        // Clearing the toast keeps a later wait for "Sync Completed" from matching the toast of
        // this sync.
        ShadowToast.reset()
    }

    @Test
    fun wrongPasswordIsRefused() {
        loginWithDialog("wrong")
        NwashServerRule.waitFor(toastIs("Incorrect username or password."))
        // A refused login leaves no user id, which reads as -1.
        assertEquals(-1, LoginService.getUserId())
    }

    @Test
    fun loginSyncsTheReferenceLists() {
        loginWithDialog("secret-1")
        NwashServerRule.waitFor(toastIs("Sync Completed"))
        assertEquals(1, LoginService.getUserId())
        val data = ProjectDatabaseHelper(activity).loadAllLocalData()
        assertEquals(listOf("Bagmati", "Gandaki"), data.provinces.map { it.toString() })
        assertEquals(4, data.municipalities.size)
        // District 27 lists the one lab, and the province spinner holds the same two provinces.
        assertEquals(listOf("Kathmandu Water Lab"), data.labsForDistrict("27").map { it.name })
        assertEquals(2, activity.findViewById<Spinner>(R.id.spProvince).adapter.count)
    }

    @Test
    fun loginAnsweredWithoutJsonFails() {
        val http = answering("<html>busy</html>")
        // Capacity 1 holds the single callback result. poll returns null after 20 s, which fails
        // the assert just as a true result would.
        val result = ArrayBlockingQueue<Boolean>(1)
        LoginService.loginAsync("surveyor@nwash.test", "secret-1") { result.add(it) }
        assertEquals(false, result.poll(20, TimeUnit.SECONDS))
        http.stop(0)
    }

    @Test
    fun failedSyncKeepsTheListsAndEndsItsTransaction() {
        loggedInAndSynced()
        val helper = ProjectDatabaseHelper(activity)
        // A reply of {} lacks the expected lists, so both syncs must return false and leave no
        // transaction open. The provinces from the earlier sync must still be there afterwards.
        val http = answering("{}")
        assertFalse(helper.syncLocalBodies())
        assertFalse(helper.writableDatabase.inTransaction())
        assertFalse(helper.syncProjectsForMunicipality("27001"))
        assertFalse(helper.writableDatabase.inTransaction())
        http.stop(0)
        assertEquals(2, helper.loadAllLocalData().provinces.size)
    }

    @Test
    fun syncWithoutAConnectionGivesFalse() {
        // Nothing answers on loopback port 1 during the test, so both syncs must come back false.
        System.setProperty("nwash.server", "http://127.0.0.1:1/")
        assertFalse(ProjectDatabaseHelper(activity).syncLocalBodies())
        assertFalse(ProjectDatabaseHelper(activity).syncProjectsForMunicipality("27001"))
    }

    @Test
    fun downloadFinishingAfterTheScreenIsGoneKeepsTheFile() {
        assertEquals(app.localdb.LoginResult.Ok, LoginService.login("surveyor@nwash.test", "secret-1", false))
        val screen = WeakReference<android.content.Context>(activity)
        // The task holds the screen only weakly. Clearing that reference before the task ends
        // checks that the file is still saved and that no activity is started once the screen is
        // gone.
        MapDownloadTask(screen, baseUrl + "waterquality/download_project_v2?projectCode=WQ27001A", "WQ27001A_wq").execute()
        screen.clear()
        NwashServerRule.waitFor(toastIs("Download Complete"))
        assertEquals(File("stubs/nwash-server/data/projects/WQ27001A.swm2").length(), File(getProjectsFolder(), "WQ27001A_wq.swm2").length())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun syncProjectsListsOnlyTheMunicipalitysProjects() {
        loggedInAndSynced()
        // After the sync, the municipality spinner starts on 27001, whose projects the button then
        // requests.
        assertEquals("27001", (activity.findViewById<Spinner>(R.id.spMunicipality).selectedItem as app.localdb.AreaInfo).code)
        activity.findViewById<android.view.View>(R.id.btnSyncProjects).performClick()
        NwashServerRule.waitFor(toastIs("Sync Completed"))
        val projects = activity.findViewById<Spinner>(R.id.spProject).adapter
        assertEquals(listOf("WQ27001A", "WQ27001B"), (0 until projects.count).map { (projects.getItem(it) as MunicipalityInfo).code })
    }

    @Test
    fun syncProjectsBeforeAnyMunicipalityIsListedDoesNothing() {
        // With no municipality in the spinner, the button must do nothing, so the test needs no
        // wait.
        activity.findViewById<android.view.View>(R.id.btnSyncProjects).performClick()
        assertEquals(0, activity.findViewById<Spinner>(R.id.spProject).adapter.count)
    }

    @Test
    fun loadDownloadsTheProjectAndOpensItOnTheMap() {
        loggedInAndSynced()
        activity.findViewById<android.view.View>(R.id.btnSyncProjects).performClick()
        NwashServerRule.waitFor(toastIs("Sync Completed"))
        activity.findViewById<android.view.View>(R.id.btnLoad).performClick()
        // Load downloads first and starts MapsActivity only when it is done, so the test polls for
        // the started activity.
        NwashServerRule.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, intent.component!!.className)
        assertEquals("WQ27001A_wq", intent.getStringExtra("projectName"))
        // The saved project must equal the server's file byte for byte.
        assertArrayEquals(
            File("stubs/nwash-server/data/projects/WQ27001A.swm2").readBytes(),
            File(getProjectsFolder(), "WQ27001A_wq.swm2").readBytes()
        )
    }

    @Test
    fun tubeWellProjectIsMadeFromTheTemplate() {
        loggedInAndSynced()
        activity.findViewById<RadioButton>(R.id.rbTubeWells).performClick()
        // A tube-well project is built locally, so the intent is there right after the click. Its
        // name is the municipality code plus _tw.
        activity.findViewById<android.view.View>(R.id.btnLoad).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("27001_tw", intent.getStringExtra("projectName"))
        // Reopening the project by name checks that the copy keeps the municipality code and the
        // tube-well type.
        val project = ProjectDb("27001_tw")
        assertEquals("27001", project.getMunicipalityCode())
        assertEquals(ProjectType.TubeWell, project.getWqType())
        project.close()
    }
}
