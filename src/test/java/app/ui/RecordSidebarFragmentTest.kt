/*
 * Drives the record sidebar of MapsActivity under Robolectric, from the toolbar's record menu down
 * to the stored feature rows and the map markers. openTubeWells starts the activity on a named
 * project. It then closes that project, overwrites the project file with the TubeWells.swm2 asset
 * and reopens it, so every test works on a tube-well template whose point layer has the id
 * tw-layer. The activity controller is kept in a field so tearDown can finish the activity.
 * tearDown then closes and clears the static current project and the map references, which would
 * otherwise still be set in the next test.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import antenna.LocationProvider
import app.model.Layer
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.ViewIds
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import ui.attribute.RecordPointFragment

@RunWith(RobolectricTestRunner::class)
class RecordSidebarFragmentTest {

    /**
     * Set by openTubeWells; it stays null if a test fails before the activity is built, which is
     * why tearDown uses safe calls.
     */
    private var controller: ActivityController<MapsActivity>? = null

    @After
    fun tearDown() {
        // The activity is ended first; the static project and map references are cleared after it,
        // so the next test starts with none of them set.
        controller?.pause()?.stop()?.destroy()
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
        AppUtils.setMapView(null)
    }

    /**
     * Runs every task already queued on the main looper, without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openTubeWells(name: String): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted before the activity starts, so it can read location
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider enabled, locations simulated on this manager reach the app's
        // listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the provider object outlives earlier tests' location managers: start it afresh
        LocationProvider.stop()
        // no background map: the tile servers are hosts these machines lack
        AppUtils.getDefaultPreferences().edit().putInt("BackgroundMapType", 0).commit()
        controller = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", name))
            .setup()
        // setup has already run create, start and resume, so by now the activity has opened the
        // named project.
        val activity = controller!!.get()
        // the project becomes a copy of the tube-well template (one "Tube Well" point layer)
        ProjectDb.current!!.close()
        app.assets.open("TubeWells.swm2").use { it.copyTo(File(getProjectsFolder(), "$name.swm2").outputStream()) }
        ProjectDb.openProject(name)
        // Lets the main-thread work queued by reopening the project finish before the test touches
        // the UI.
        idle()
        return activity
    }

    @Test
    fun addFeatureWithoutALayerOffersANewLayer() {
        val activity = openTubeWells("NoLayer")
        // Deleting the template's only layer leaves the draw menu with no layer to add a feature
        // to.
        Layer.findById("tw-layer")!!.delete()
        shadowOf(activity).clickMenuItem(R.id.action_record_feature)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        (activity.currentFragment!!.get() as RecordSidebarFragment).requireView().findViewById<View>(ViewIds.btnAddFeature).performClick()
        // Advances the main looper's clock by one second, so tasks that the add-feature button
        // posts with a delay also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the draw menu offers to create a layer
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's message view must hold exactly the layer-not-found string.
        assertEquals(activity.getString(R.string.drawn_feature_layer_not_found), offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun recordsAPointFeatureAtTheInternalGpsFix() {
        val app = RuntimeEnvironment.getApplication()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val activity = openTubeWells("RecordWells")
        shadowOf(activity).clickMenuItem(R.id.action_record_feature)
        idle()
        val sidebar = activity.currentFragment!!.get() as RecordSidebarFragment

        // averaging on: the point is recorded at the mean of the fixes
        sidebar.requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).isChecked = true
        // Two fixes at 27.7171 and 27.7173, with the same longitude, average to 27.7172, 85.3240:
        // the values checked below.
        for (lat in listOf(27.7171, 27.7173)) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = 85.3240
                altitude = 1350.0
                accuracy = 3f
                time = System.currentTimeMillis()
                // Both timestamps are filled in; by the platform's Location.isComplete rule, a
                // Location without them is not complete.
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(lm).simulateLocation(fix)
            // Two seconds of main-looper time pass after each fix, so the tasks posted for one fix
            // run before the next fix is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // With averaging on, recording stores one point at the mean of the fixes received.
        sidebar.requireView().findViewById<ImageButton>(ViewIds.btnRecordPoint).performClick()
        idle()

        // the point form and its attribute editor close with the sidebar
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_compass))
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is RecordPointFragment || it is AttributeListFragment })

        // single() fails if the click stored more or fewer than one feature or vertex.
        val point = Layer.findFeatures("tw-layer").single().points.single()
        assertEquals(27.7172, point.lat, 1e-9)
        assertEquals(85.3240, point.lon, 1e-9)
        // Fix quality 1 is stored for a point recorded from the internal GPS fix.
        assertEquals(1, point.fixQuality)

        // the recorded well is drawn again when the project is opened again
        ProjectDb.openProject("RecordWells")
        idle()
        val uuid = Layer.findFeatures("tw-layer").single().uuid
        // Feature markers carry the feature uuid in their tag, which is how the recorded well is
        // found among them.
        assertTrue(AppUtils.getMapLayer()!!.markers.any { it.tag.contains(uuid) })
    }
}
