/*
 * Opens MapsActivity with a VIEW intent pointing at a file and checks the outcome. A project file
 * becomes the open project, and a template file is copied into the active templates folder. Each
 * test grants permissions and sets the background map preference before the activity starts.
 * tearDown closes the project and clears the map layer held in AppUtils, so later tests start
 * clean.
 */
package app.project

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.storage.AppUtils
import app.storage.getActiveTemplatesFolder
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/** A .swm2 project or a .swmt template opened with the app (VIEW intent to the map screen). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenWithAppTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
    }

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun openWithApp(file: File) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MapsActivity::class.java)
        // Tasks run as soon as they are submitted, so after setup and one idle of the main looper
        // the file has been handled.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        Robolectric.buildActivity(MapsActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun projectFileBecomesTheOpenProject() {
        // The project is built and closed first so that its file holds the layer.
        ProjectDb.openProject("Field")
        Layer.add(Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false))
        ProjectDb.current!!.close()
        ProjectDb.current = null
        val download = File(app.cacheDir, "Field.swm2")
        // renameTo moves the file, so the projects folder no longer holds Field.swm2 when the
        // intent arrives.
        File(getProjectsFolder(), "Field.swm2").renameTo(download)

        openWithApp(download)

        assertEquals("Field", ProjectDb.current!!.projectName)
        // The reopened project shows the layer added before the move, so the intent's file is what
        // was opened.
        assertEquals(listOf("Wells"), Layer.getAll().map { it.name })
    }

    @Test
    fun templateFileIsInstalled() {
        val template = File(app.cacheDir, "Water.swmt").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        openWithApp(template)

        // The bytes arrive unchanged under the same file name.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(getActiveTemplatesFolder(), "Water.swmt").readBytes())
    }
}
