/*
 * Drives MapsActivity under Robolectric through one feature's whole info panel: it tapes a marker,
 * edits the panel, refreshes it, posts a fix from a background thread and moves on to the
 * water-quality screen. The project is rebuilt from a bundled template with one well, and the map
 * layer reloads it so that a marker exists to tap. Each step that posts work is followed by idle()
 * before its asserts. tearDown destroys the activity, closes the shared ProjectDb.current and
 * clears the static map layer and view in AppUtils, because these outlive the test instance and
 * would leak into the next test.
 */
package app.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import antenna.FixType
import antenna.GeoPoint
import app.model.Feature
import app.model.FeaturePoint
import app.project.ProjectDb
import app.sampling.ui.WaterQualityFragment
import app.storage.AppUtils
import app.storage.ViewIds
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.MapsActivity
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class PointInfoFragmentTest {

    /**
     * Nullable so that tearDown can still run its cleanup when the test fails before the activity
     * is built.
     */
    private var controller: ActivityController<MapsActivity>? = null

    @After
    fun tearDown() {
        // The activity is torn down first, and only then are the database and static map
        // references released.
        controller?.pause()?.stop()?.destroy()
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
        AppUtils.setMapView(null)
    }

    /**
     * Runs everything queued on the main looper, so posted UI work has taken effect before the
     * next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tappingAFeatureShowsItsInfoEditsItsAttributesAndOpensWaterQuality() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before the activity is built, so it starts with location
        // access already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // no background map: the tile servers are hosts these machines lack
        AppUtils.getDefaultPreferences().edit().putInt("BackgroundMapType", 0).commit()
        // The "projectName" extra names the project the activity opens on setup.
        controller = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", "InfoWells"))
            .setup()
        val activity = controller!!.get()
        // the project becomes a copy of the tube-well template, with one well
        ProjectDb.current!!.close()
        // The open database is closed before its file is overwritten with the template, and then
        // reopened under the same name.
        app.assets.open("TubeWells.swm2").use { it.copyTo(File(getProjectsFolder(), "InfoWells.swm2").outputStream()) }
        ProjectDb.openProject("InfoWells")
        val well = Feature(layerId = "tw-layer", name = "W1")
        well.save()
        // Gives the well a single point, which is what lets the map draw a marker for it.
        well.addPoint(FeaturePoint("", well.uuid, 0, 27.7, 85.3, 1300.0, 0.0, 0L, 0L, 0.0, 1, 0.0, "", ""))
        val map = AppUtils.getMapLayer()!!
        // Rebuilds the markers from the reopened project, so the new well gets one.
        map.reloadAll()
        idle()

        // The marker is found by its tag, which carries the feature's uuid.
        map.handleMarkerTap(map.markers.first { it.tag.contains(well.uuid) })
        idle()
        val view = (activity.currentFragment!!.get() as PointInfoFragment).requireView()
        // The panel's header shows the feature's numeric id, not its uuid.
        assertTrue(view.findViewById<TextView>(ViewIds.txtPointInfo).text.startsWith("ID: ${well.id}"))

        view.findViewById<EditText>(ViewIds.etFeatureName).setText("Well 1")
        view.findViewById<ImageButton>(ViewIds.btnSaveName).performClick()
        // the "Name" field: its label, then its input
        (view.findViewById<LinearLayout>(ViewIds.attributeList).getChildAt(1) as EditText).setText("Ward 4 well")
        view.findViewById<ImageButton>(ViewIds.saveButton).performClick()
        val saved = Feature.findById(well.uuid)!!
        assertEquals("Well 1", saved.name)
        // The attribute key is the layer id joined to the field name.
        assertEquals("Ward 4 well", saved.attributes["tw-layer-name"]!!.value)

        // a refresh leaves the tube-well fields with values editable
        val info = activity.currentFragment!!.get() as PointInfoFragment
        (info.childFragmentManager.fragments.single() as AttributeListFragment).refresh()
        // Child 1 is the input that follows the label, and it must stay enabled after the refresh.
        assertTrue(view.findViewById<LinearLayout>(ViewIds.attributeList).getChildAt(1).isEnabled)

        // a fix posted just as the panel closes is dropped, and its attribute editor closes with it
        Thread { info.onPointChanged(GeoPoint(27.7, 85.3, 0.0, 0.0, 0L, 0L, 0.0, FixType.Single, 0.0, 0.0, 1.0, 1.0)) }
            .apply { start(); join() }
        // The background thread was joined before this click, so the fix has already been posted;
        // executePendingTransactions and idle then complete the switch.
        view.findViewById<Button>(ViewIds.btnWaterQuality).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        assertTrue(activity.currentFragment!!.get() is WaterQualityFragment)
        // The whole activity fragment manager is checked, not only the panel's child fragments.
        assertTrue(activity.supportFragmentManager.fragments.none { it is AttributeListFragment })
    }
}
