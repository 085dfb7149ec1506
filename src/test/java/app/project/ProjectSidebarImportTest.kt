/*
 * Drives MapsActivity opened on the project named in its extra. The toolbar's project item shows
 * ProjectSidebarFragment, and the test then invokes the import callback of the fragment's adapter
 * for another project. The open project must stay Main and gain the other project's layer.
 * tearDown closes the project and clears the AppUtils map layer.
 */
package app.project

import android.Manifest
import android.content.Intent
import androidx.preference.PreferenceManager
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.storage.AppUtils
import app.ui.ProjectSidebarFragment
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The project sidebar's Import: another project's layers and features are taken into the open one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectSidebarImportTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun project(name: String, layerName: String) {
        ProjectDb.openProject(name)
        Layer.add(Layer.create(layerName, GeometryType.POINT, Symbol.defaultSymbol(), false))
        ProjectDb.current!!.close()
        ProjectDb.current = null
    }

    @Test
    fun importMenuMergesTheOtherProjectIntoTheOpenOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Both preferences are committed before the activity is built, so they are in place when
        // it reads them during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0)
            .putBoolean("AndroidRFolderMsg2", true).commit()
        project("Other", "Taps")
        // Each helper call creates, fills and closes one project file; the activity opens Main
        // from the extra.
        project("Main", "Wells")
        val activity = Robolectric.buildActivity(MapsActivity::class.java,
            Intent(app, MapsActivity::class.java).putExtra("projectName", "Main")).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_project)
        // Idling runs the fragment transaction started by the menu click before currentFragment is
        // read.
        ShadowLooper.idleMainLooper()
        val sidebar = activity.currentFragment!!.get() as ProjectSidebarFragment

        // Set just before the import, so its task runs as soon as it is submitted.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The listener is called directly with the other project's name, the same callback the
        // sidebar list uses.
        sidebar.adapter.onImportProjectListener!!.invoke("Other")
        ShadowLooper.idleMainLooper()

        assertEquals("Main", ProjectDb.current!!.projectName)
        assertEquals(listOf("Taps", "Wells"), Layer.getAll().map { it.name }.sorted())
    }
}
