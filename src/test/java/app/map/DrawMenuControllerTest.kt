/*
 * Drives the map activity's draw menu the way a user would: clicks on menu buttons, row picks in
 * popup lists found by reflection on WindowManagerGlobal, taps and long presses sent as
 * MotionEvents at the screen point of a latitude and longitude, and positive clicks in dialogs.
 * setUp opens a project with a point layer and a line layer, opens the menu, and centres the
 * camera so the test coordinates fall on screen. Each test checks features and vertices in the
 * layer store and the markers and polylines on the map layer, including undo. Each step idles the
 * main looper to run work the activity posts there.
 */
package app.map

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import app.geo.LatLng
import app.geo.UtmPoint
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.project.ProjectDb
import app.storage.AppUtils
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.cad.ViewControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawMenuControllerTest {
    private lateinit var controller: ActivityController<MapsActivity>
    private lateinit var activity: MapsActivity
    private lateinit var wells: Layer
    private lateinit var pipes: Layer

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // no background map: the tile servers are hosts these machines lack
        AppUtils.getDefaultPreferences().edit().putInt("BackgroundMapType", 0).commit()
        // visible() attaches the activity's window, so views are laid out before any touch is
        // dispatched to them.
        controller = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", "Draw"))
            .setup().visible()
        activity = controller.get()
        idle()
        // The layers are created after the activity has opened the Draw project, so they are added
        // to it.
        wells = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), true).also { Layer.add(it) }
        pipes = Layer.create("Pipes", GeometryType.LINE, Symbol.defaultSymbol(), true).also { Layer.add(it) }
        // open(false) skips the animation, and settle then runs the menu's delayed toggle.
        activity.findViewById<FloatingActionMenu>(R.id.draw_menu).open(false)
        settle()
        // The camera is centred at 85.301 so points between 85.300 and 85.302 land on the view at
        // zoom 17.
        AppUtils.getMapLayer()!!.moveCamera(LatLng(27.7, 85.301), 17f)
    }

    @After
    fun tearDown() {
        // The activity is taken through its remaining lifecycle first, then the static project,
        // map layer and map view are cleared.
        controller.pause().stop().destroy()
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
        AppUtils.setMapView(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Advances the looper past the menu's delayed toggle and the tap and long-press timeouts. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Touches the map view at this position: a tap, or a long press when [hold]. */
    private fun touch(lat: Double, lon: Double, hold: Boolean) {
        val view = activity.findViewById<ViewControl>(R.id.viewControl)
        // toScreen turns the position into view pixels, so the touch lands on that spot of the
        // map.
        val p = view.toScreen(LatLng(lat, lon))
        val down = SystemClock.uptimeMillis()
        // Both events share the same down time; in a long press, the up event comes a full second
        // later, after settle has run the long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        if (hold) settle()
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
        // Settling after the up event lets pending tap timeouts expire, so a tap is delivered
        // before the test checks anything.
        settle()
    }

    private fun longPress(lat: Double, lon: Double) = touch(lat, lon, true)

    /** Taps the row with this title in the popup menu the last click opened. */
    private fun pickPopupItem(title: String) {
        // Popup lists live in their own window rather than the activity's view tree, so the roots
        // of every window are walked through WindowManagerGlobal's hidden methods.
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        val list = names.map { wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, it) as View }
            .mapNotNull { findList(it) }.last()
        // Rows are matched on the adapter item's toString, and first throws if no row has the
        // title.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        // A null view is enough here, because performItemClick passes the position to the list's
        // item click listener.
        list.performItemClick(null, pos, pos.toLong())
        idle()
    }

    private fun findList(v: View): ListView? {
        if (v is ListView) return v
        // The search is depth-first and returns the first ListView found.
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun positive(dialog: DialogFragment) {
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The newest dialog is the last DialogFragment in the fragment list.
     */
    private fun lastDialog(): DialogFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    /** Positions come back through UTM, so they are compared to 1e-6 degrees. */
    /** Picks the Pipes layer in the draw menu and starts a new line feature in it. */
    private fun newPipe() {
        click(R.id.draw_menu_layer)
        pickPopupItem("Pipes")
        click(R.id.draw_menu_item)
        pickPopupItem(activity.getString(R.string.new_feature))
        positive(lastDialog())
    }

    /**
     * Six decimals turn a value such as 85.3000000004 into 85.3, so whole lists can be compared
     * for exact equality.
     */
    private fun round(d: Double) = Math.round(d * 1e6) / 1e6

    private fun seqLons(f: Feature) = FeaturePoint.pointsOf(f.uuid).map { round(it.lon) }

    @Test
    fun pointFeaturesAreAddedByLongPressDeletedAndUndone() {
        click(R.id.draw_menu_layer)
        pickPopupItem("Wells")
        click(R.id.draw_menu_add)
        longPress(27.7, 85.3)

        // single() also checks that the long press made exactly one feature.
        val f = Layer.findFeatures(wells.uuid).single()
        assertEquals(listOf(27.7, 85.3), f.points.single().let { listOf(round(it.lat), round(it.lon)) })
        // Marker tags are fields joined by "||": FEATURE, the layer uuid, then the feature uuid,
        // and for vertices a fourth field with the index.
        val marker = AppUtils.getMapLayer()!!.markers.first { it.tag.startsWith("FEATURE||${wells.uuid}||${f.uuid}") }

        click(R.id.draw_menu_delete)
        // The marker click goes straight to the map view, with the marker's own position as the
        // tap point.
        AppUtils.getMapView()!!.onMarkerClick(marker, true, marker.position)
        idle()
        positive(lastDialog())
        assertEquals(0, Layer.findFeatures(wells.uuid).size)
        assertTrue(AppUtils.getMapLayer()!!.markers.none { it.tag.contains(f.uuid) })

        // The first undo brings back the deleted feature with its uuid, and the second undoes the
        // add, so both steps are kept in order.
        click(R.id.btnUndo)
        assertEquals(f.uuid, Layer.findFeatures(wells.uuid).single().uuid)
        assertTrue(AppUtils.getMapLayer()!!.markers.any { it.tag.contains(f.uuid) })
        click(R.id.btnUndo)
        assertEquals(0, Layer.findFeatures(wells.uuid).size)
        assertTrue(AppUtils.getMapLayer()!!.markers.none { it.tag.contains(f.uuid) })
    }

    @Test
    fun lineVerticesAreAddedInsertedDeletedAndUndone() {
        newPipe()
        val f = Layer.findFeatures(pipes.uuid).single()
        // The new feature is named after the layer plus a running number.
        assertEquals("Pipes 1", f.name)

        click(R.id.draw_menu_add)            // ADD_POINT
        longPress(27.700, 85.300)
        longPress(27.700, 85.302)
        click(R.id.draw_menu_add)            // INSERT_POINT
        // The inserted point lies between the two ends, and the check below shows it placed in the
        // middle rather than added at the end.
        longPress(27.7001, 85.301)
        assertEquals(listOf(85.300, 85.301, 85.302), seqLons(f))

        click(R.id.draw_menu_delete)         // DELETE_POINT: a tap on the vertex asks first
        touch(27.7001, 85.301, false)
        positive(lastDialog())
        assertEquals(listOf(85.300, 85.302), seqLons(f))

        // Undo runs in reverse order: first the delete comes back, then the insert goes, then the
        // second add, which leaves only 85.300.
        click(R.id.btnUndo)
        assertEquals(listOf(85.300, 85.301, 85.302), seqLons(f))
        click(R.id.btnUndo)
        click(R.id.btnUndo)
        assertEquals(listOf(85.300), seqLons(f))

        // drag the first vertex, then undo the move
        val first = AppUtils.getMapLayer()!!.markers.first { it.tag.split("||").let { t -> t[2] == f.uuid && t[3] == "0" } }
        first.position = LatLng(27.701, 85.300)
        // Calling onMarkerMoved directly stands in for the end of a drag.
        AppUtils.getMapLayer()!!.onMarkerMoved(first)
        assertEquals(27.701, round(FeaturePoint.pointsOf(f.uuid)[0].lat), 0.0)
        click(R.id.btnUndo)
        assertEquals(27.7, round(FeaturePoint.pointsOf(f.uuid)[0].lat), 0.0)

        // the tube-well editor opens only in TubeWell projects
        click(R.id.draw_menu_rec_gps)
        assertNull(activity.currentFragment?.get())

        click(R.id.draw_menu_snap)
        assertEquals("Snap Off", activity.findViewById<FloatingActionButton>(R.id.draw_menu_snap).labelText)
        // The default true in getBoolean means a false result proves the toggle wrote the
        // preference.
        assertEquals(false, AppUtils.getDefaultPreferences().getBoolean("Snap", true))
        assertEquals(android.view.View.VISIBLE, activity.findViewById<ImageButton>(R.id.btnUndo).visibility)
    }

    @Test
    fun drawnFeaturesStayWhenTheMenuClosesAndAVertexTapShowsItsInfo() {
        click(R.id.draw_menu_layer)
        pickPopupItem("Wells")
        click(R.id.draw_menu_add)
        longPress(27.701, 85.301)
        click(R.id.draw_menu_layer)
        pickPopupItem("Pipes")
        // The second pass makes a new line feature but adds no vertices to it.
        for (vertices in listOf(listOf(85.300, 85.302), listOf())) {
            click(R.id.draw_menu_item)
            pickPopupItem(activity.getString(R.string.new_feature))
            positive(lastDialog())
            click(R.id.draw_menu_add)
            vertices.forEach { longPress(27.7, it) }
        }

        // the line and the point stay, the second line without a point is dropped
        activity.findViewById<FloatingActionMenu>(R.id.draw_menu).close(false)
        settle()
        val line = Layer.findFeatures(pipes.uuid).single()
        assertEquals(listOf(85.300, 85.302), seqLons(line))
        assertEquals(1, Layer.findFeatures(wells.uuid).single().pointCount)
        assertTrue(AppUtils.getMapLayer()!!.polylines.any { it.tag.contains(line.uuid) })

        // A tap on the line's end vertex with the menu closed must open PointInfoFragment.
        touch(27.7, 85.302, false)
        assertTrue(activity.currentFragment!!.get() is app.ui.PointInfoFragment)
    }

    @Test
    fun aPointMarkerTappedWithSnapOffAddsANewPointFeature() {
        // With snap off, the tap on the existing marker below makes a second feature instead of
        // reusing it.
        click(R.id.draw_menu_snap)
        click(R.id.draw_menu_layer)
        pickPopupItem("Wells")
        click(R.id.draw_menu_add)
        longPress(27.7, 85.3)
        val marker = AppUtils.getMapLayer()!!.markers.first { it.tag.startsWith("FEATURE||${wells.uuid}") }
        AppUtils.getMapView()!!.onMarkerClick(marker, true, LatLng(27.7, 85.3))
        idle()
        // Each of the two point features holds one point.
        assertEquals(listOf(1, 1), Layer.findFeatures(wells.uuid).map { it.pointCount })
    }

    @Test
    fun aClusterTapFindsAVertexBySeqAfterAnEarlierVertexIsDeleted() {
        newPipe()
        click(R.id.draw_menu_add)
        longPress(27.7, 85.300)
        longPress(27.7, 85.302)
        click(R.id.draw_menu_delete)
        // Deleting the vertex at 85.300 leaves only the vertex at 85.302.
        touch(27.7, 85.300, false)
        positive(lastDialog())
        // the one vertex left keeps seq 1
        val f = Layer.findFeatures(pipes.uuid).single()
        val map = AppUtils.getMapLayer()!!
        val vertex = map.markers.single { it.tag.contains(f.uuid) }
        val line = map.polylines.single { it.tag.contains(f.uuid) }
        // The cluster holds both the vertex marker and the line, and onClusterTapped must return
        // true, so the vertex left after the deletion is still found.
        assertTrue(map.onClusterTapped(arrayListOf(vertex, line), UtmPoint(0.0, 0.0)))
    }
}
