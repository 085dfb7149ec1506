/*
 * Robolectric tests that drive MapsActivity through its lifecycle and check the shared map state
 * it builds. setUp grants location and storage permissions and turns the background map off before
 * each test, and tearDown closes the project and drops the map layer afterwards. Every test begins
 * with start(), which opens the activity on the "Survey" project and runs the main looper past the
 * delayed camera restore. Tests then act through views, search intents or touch events and read
 * the results from the ViewControl view and from the singletons held by AppUtils and ProjectDb.
 */
package np.com.softwel.nwash_wq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.geo.LatLng
import app.geo.projection.GeoMath
import app.storage.UnitFormatter
import app.map.MeasureMode
import app.mbtiles.MbtilesLayer
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.model.Symbol
import app.photo.Photo
import app.project.ProjectDb
import app.storage.AppUtils
import com.google.android.material.navigation.NavigationView
import np.com.softwel.nwash_wq.cad.ViewControl
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap, Canvas and getPixel produce real pixels, which the MBTiles
 * drawing test depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsActivityTest {

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Granting these permissions up front lets the activity's permission checks pass in the
        // test process without any dialog.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        // no background map: the tile servers are hosts these machines lack
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
    }

    @After
    fun tearDown() {
        // Closing the database and clearing the map layer keeps one test's project and map from
        // being seen by the next test.
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    /**
     * The controller is kept so that a test can drive further lifecycle steps and deliver new
     * intents to the same activity after start().
     */
    private lateinit var controller: ActivityController<MapsActivity>

    private fun start(): MapsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MapsActivity::class.java).putExtra("projectName", "Survey")
        // setup() runs create, start and resume, and visible() attaches the window so the map view
        // is laid out with a real width and height.
        controller = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().visible()
        val activity = controller.get()
        // the camera is restored 50 ms after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    /**
     * Only lat and lon matter to these tests; every other field is zero or empty, with fixQuality
     * set to 1.
     */
    private fun point(lat: Double, lon: Double) = FeaturePoint(
        uuid = "", fid = "", seq = 0, lat = lat, lon = lon, elv = 0.0, orthoHt = 0.0, time = 0L,
        startTime = 0L, instrumentHt = 0.0, fixQuality = 1, speed = 0.0, snapId = "", additionalData = "")

    @Test
    fun startsWithTheProjectAndShowsTheMap() {
        val activity = start()
        assertEquals("Survey", activity.findViewById<Toolbar>(R.id.toolbar).subtitle)
        val map = activity.findViewById<ViewControl>(R.id.viewControl)
        assertSame(map, AppUtils.getMapLayer()!!.cadControl)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        assertNotNull(menu.findItem(R.id.nav_settings))
        // The NTRIP item must be hidden at start.
        assertFalse(menu.findItem(R.id.nav_gps_ntrip).isVisible)
        // an empty project shows Nepal
        assertEquals(28.3, map.cameraTarget.lat, 0.5)
        assertEquals(84.2, map.cameraTarget.lon, 0.5)
        val zoom = map.mapZoomLevelF
        activity.findViewById<ImageButton>(R.id.zoomInButton).performClick()
        // One tap on the zoom-in button must raise the zoom by exactly one level.
        assertEquals(zoom + 1, map.mapZoomLevelF, 1e-4f)
    }

    @Test
    fun providerReceiverIsRegisteredAgainOnReturn() {
        start()
        // Running a full pause-to-resume cycle and then finding exactly one GpsProviderReceiver
        // means the receiver is registered again on return and is not stacked a second time.
        controller.pause().stop().restart().start().resume()
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertEquals(1, receivers.count { it.broadcastReceiver is GpsProviderReceiver })
    }

    @Test
    fun searchResultsMoveTheCamera() {
        val activity = start()
        val map = activity.findViewById<ViewControl>(R.id.viewControl)
        // newIntent delivers the intent to the running activity. The "KIND||payload" string
        // travels as the intent's data Uri.
        fun search(query: String) = controller.newIntent(Intent(Intent.ACTION_SEARCH).setData(Uri.parse(query)))

        // Two numbers are read as lat,lon. The camera centres on that point and zooms to level 18.
        search("GEO||27.7,85.3")
        assertEquals(27.7, map.cameraTarget.lat, 1e-6)
        assertEquals(85.3, map.cameraTarget.lon, 1e-6)
        assertEquals(18f, map.mapZoomLevelF, 1e-4f)

        // Four numbers form a box ordered minLon,minLat,maxLon,maxLat. The centre is expected at
        // lon (80.5+81.5)/2 = 81.0 and lat (26.5+27.5)/2 = 27.0, with latitude checked only to
        // 0.01.
        search("GEO||80.5,26.5,81.5,27.5")
        assertEquals(81.0, map.cameraTarget.lon, 1e-6)
        assertEquals(27.0, map.cameraTarget.lat, 0.01)

        val layer = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(layer)
        val well = Feature(layerId = layer.uuid, name = "Well 1")
        well.save()
        well.addPoint(point(28.2, 83.9))
        // A feature is found by its uuid, and the camera lands on its only point.
        search("FEATURE||${well.uuid}")
        assertEquals(28.2, map.cameraTarget.lat, 1e-6)
        assertEquals(83.9, map.cameraTarget.lon, 1e-6)

        val track = MediaCounter("track-1", "Walk", "", 0)
        track.save()
        track.addPoint(point(27.0, 85.0))
        track.addPoint(point(27.2, 85.4))
        // A track is found by its id. The camera longitude is expected halfway between its two
        // points: (85.0+85.4)/2 = 85.2.
        search("TRACK||track-1")
        assertEquals(85.2, map.cameraTarget.lon, 1e-6)

        Photo("photo-1", 26.9, 87.2, 0.0, "", 0L, 0L, 1, "p.jpg").saveToDb()
        // A photo is found by its id, and the camera goes to the latitude and longitude it was
        // saved with.
        search("PHOTO||photo-1")
        assertEquals(26.9, map.cameraTarget.lat, 1e-6)
        assertEquals(87.2, map.cameraTarget.lon, 1e-6)
    }

    @Test
    fun settingsChangesAreAppliedOnReturn() {
        val activity = start()
        // The measure-length button switches the projection's measure mode to LENGTH, which the
        // returning activity must later undo.
        activity.findViewById<ImageButton>(R.id.btnMeasureLength).performClick()
        assertEquals(MeasureMode.LENGTH, AppUtils.getMapProjection()!!.measureMode)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_settings))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)

        // These static flags are what the activity reads when the settings screen returns. Setting
        // them before the result arrives shows that the activity consumes them (resets them to
        // false) and stops measuring.
        SettingsActivity.locationSettingsChanged = true
        SettingsActivity.mapSettingsChanged = true
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertFalse(SettingsActivity.locationSettingsChanged)
        assertFalse(SettingsActivity.mapSettingsChanged)
        assertEquals(MeasureMode.NONE, AppUtils.getMapProjection()!!.measureMode)
    }

    @Test
    fun drawsTheProjectsMbtilesLayer() {
        val activity = start()
        // a local MBTiles source: the 16 tiles of zoom 2, all red
        val file = File(activity.cacheDir, "red.mbtiles")
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // The indices 0..3 by 0..3 give the 4×4 = 16 tiles that cover the whole world at zoom
            // 2. Whichever way tile_row is counted, every tile exists, so the map centre always
            // lands on red.
            for (x in 0..3) for (y in 0..3) {
                db.execSQL("INSERT INTO tiles VALUES (2, ?, ?, ?)", arrayOf<Any>(x, y, png.toByteArray()))
            }
        }
        MbtilesLayer(null, "Red", file.path, true, 0).save()
        AppUtils.getMapLayer()!!.clearAllLayers()
        val map = activity.findViewById<ViewControl>(R.id.viewControl)
        // Zoom is set to exactly 2 so the map asks for tiles at the only level the file holds.
        map.mapZoomLevelF = 2f
        map.refresh()

        val shot = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        // The loop polls for at most 100 rounds of 20 ms sleep, about 2 seconds. Each round drains
        // the main looper, redraws and checks the centre pixel, and it stops as soon as the pixel
        // is red.
        for (i in 0 until 100) {
            // the tiles are read on the pool threads and handed over on the main thread
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            map.draw(Canvas(shot))
            if (shot.getPixel(map.width / 2, map.height / 2) == Color.RED) break
        }
        assertEquals(Color.RED, shot.getPixel(map.width / 2, map.height / 2))
    }

    @Test
    fun longPressesMeasureALength() {
        val activity = start()
        val map = activity.findViewById<ViewControl>(R.id.viewControl)
        activity.findViewById<ImageButton>(R.id.btnMeasureLength).performClick()
        // A fixed zoom and camera fix the mapping from screen to coordinates, so toLatLng before
        // the press gives the same point the map records.
        map.mapZoomLevelF = 15f
        map.cameraTarget = LatLng(27.7, 85.3)
        val pressed = ArrayList<LatLng>()
        for ((x, y) in listOf(Pair(100f, 100f), Pair(200f, 300f))) {
            // The expected coordinate is taken before the touch, while the camera is still at the
            // set position.
            pressed.add(map.toLatLng(x, y))
            val time = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            // One second of looper time passes between DOWN and UP, so the hold is long enough to
            // count as a long press rather than a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            map.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0))
        }
        val tool = AppUtils.getMapProjection()!!
        assertEquals(2, tool.points.size)
        // the press positions go through UTM and back
        assertEquals(pressed[1].lat, tool.points[1].lat, 1e-6)
        assertEquals(pressed[1].lon, tool.points[1].lon, 1e-6)
        val label = activity.findViewById<TextView>(R.id.lblMeasure)
        // The label must show the formatted distance between the two recorded points, computed the
        // same way here.
        assertEquals(UnitFormatter.formatDistance(GeoMath.distance(tool.points[0], tool.points[1])), label.text.toString())
    }

    @Test
    fun drawsTheProjectsFeaturesByLayer() {
        start()
        val wells = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(wells)
        val well = Feature(layerId = wells.uuid, name = "Well 1")
        well.save()
        well.addPoint(point(28.2, 83.9))
        val pipes = Layer.create("Pipes", GeometryType.LINE, Symbol.defaultSymbol(), false)
        Layer.add(pipes)
        val pipe = Feature(layerId = pipes.uuid, name = "Pipe 1")
        pipe.save()
        pipe.addPoint(point(28.2, 83.9))
        pipe.addPoint(point(28.3, 84.0))
        // opening a project reloads the map
        ProjectDb.openProject("Survey")
        val map = AppUtils.getMapLayer()!!
        val tags = map.markers.map { it.tag }
        // A point feature gets a marker whose tag starts with
        // "FEATURE||layerUuid||featureUuid||0", where 0 is the vertex index.
        assertTrue(tags.any { it.startsWith("FEATURE||${wells.uuid}||${well.uuid}||0") })
        // a line is drawn with a marker on each vertex
        assertEquals(listOf("FEATURE||${pipes.uuid}||${pipe.uuid}"), map.polylines.map { it.tag })
        // The pipe's two vertices give two markers under its layer, in addition to its single
        // polyline.
        assertEquals(2, tags.count { it.startsWith("FEATURE||${pipes.uuid}||") })
        // the zoom-to-extent fits the content
        map.zoomToExtent()
        // The extent spans longitude 83.9 (well and first pipe vertex) to 84.0, so the expected
        // centre is (83.9+84.0)/2 = 83.95.
        assertEquals(83.95, map.cadControl.cameraTarget.lon, 1e-6)

        // Hiding the pipes layer must remove both its polyline and its vertex markers, while the
        // well's marker is not checked.
        map.featureStore.setLayerVisibility(pipes.uuid, false)
        assertTrue(map.polylines.isEmpty())
        assertTrue(map.markers.none { it.tag.contains(pipes.uuid) })
    }
}
