/*
 * Drives the map screen and its layers sidebar as a user would. It covers the drawer items,
 * zooming and centring on the GNSS position, and the background map choice. It also covers hiding
 * photos, tracks and point layers, adding GeoJSON, MBTiles and GeoPackage files, restyling a
 * shapefile, and the settings screen. setUp grants location and storage permissions, turns the
 * background map off and starts MapsActivity on the Survey project; tearDown clears the NMEA
 * parser and the static project and map layer. nav and layersSidebar go through the drawer, while
 * addFromMenu walks the add-layer menu, the file chooser and its OK button. Files are written into
 * the Maps folders before the menu is used, since the chooser lists what is there.
 */
package np.com.softwel.nwash_wq

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import antenna.AntennaType
import antenna.NmeaParser
import app.map.MapCanvas
import app.maplayer.MapLayer
import app.maptiles.BingMapProvider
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
import app.storage.getGeojsonFolder
import app.storage.getGeopackageFolder
import app.geopackage.GeoPackageLayer
import dialogs.LayerSelectDialog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.storage.getMbtilesFolder
import app.storage.getShapefilesFolder
import dialogs.LayerSymbolDialog
import dialogs.SymbolStyleDialog
import shapefile.ShapefileFixture
import shapefile.ShapefileLayer
import app.ui.BaseMapFragment
import app.ui.CompassFragment
import app.ui.GnssConnectionFragment
import app.ui.GnssStatusFragment
import app.ui.GroupedLayerSidebarFragment
import app.ui.ProjectAttributeFragment
import app.ui.ProjectSidebarFragment
import app.ui.SkyplotFragment
import app.vector.VectorLayer
import dialogs.AboutDialogFragment
import np.com.softwel.nwash_wq.cad.ViewControl
import np.com.softwel.nwash_wq.nwash.activities.SanitaryInspectionListActivity
import np.com.softwel.nwash_wq.nwash.activities.WaterQualityListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import unnamed.FileChooserDialog
import java.io.File

/** Jobs of the map screen (issue 4) and of its layers sidebar (issue 6), started as a user does. */
@RunWith(RobolectricTestRunner::class)
class MapScreenJobsTest {

    /**
     * Built afresh in setUp for each test.
     */
    private lateinit var activity: MapsActivity

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Background map type 0 draws no tile layer, so no tile server is contacted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        activity = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", "Survey")).setup().get()
        idle()
    }

    @After
    fun tearDown() {
        // The NMEA parser is a static object outside the activity; clearing it keeps one test's
        // fix out of the next.
        NmeaParser.clear()
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nav(id: Int) {
        // RoboMenuItem carries only the id, which is all that onNavigationItemSelected is given
        // here.
        activity.onNavigationItemSelected(RoboMenuItem(id))
        idle()
    }

    private fun layersSidebar(): GroupedLayerSidebarFragment {
        nav(R.id.nav_layers)
        // currentFragment is a reference; get() gives the sidebar now shown.
        return activity.currentFragment!!.get() as GroupedLayerSidebarFragment
    }

    /**
     * A vertex with fix quality 1 and all heights, times and speed set to 0.
     */
    private fun point(lat: Double, lon: Double) = FeaturePoint(
        uuid = "", fid = "", seq = 0, lat = lat, lon = lon, elv = 0.0, orthoHt = 0.0, time = 0L,
        startTime = 0L, instrumentHt = 0.0, fixQuality = 1, speed = 0.0, snapId = "", additionalData = "")

    /** Adds a file of the Maps folders through the sidebar's add menu and its file chooser. */
    private fun addFromMenu(sidebar: GroupedLayerSidebarFragment, action: Int) {
        // The add-menu handler is private, so it is reached by reflection and given the menu item
        // that the popup would pass.
        val m = GroupedLayerSidebarFragment::class.java.getDeclaredMethod("onAddLayerMenuItemClick", android.view.MenuItem::class.java)
        m.isAccessible = true
        m.invoke(sidebar, RoboMenuItem(action))
        idle()
        // last() takes the newest chooser, in case earlier ones are still in the fragment manager.
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<FileChooserDialog>().last()
        val dialog = chooser.dialog as android.app.AlertDialog
        fun list(v: View): ListView? = v as? ListView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        // Item 0 is the only file the test wrote into that folder.
        shadowOf(list(dialog.window!!.decorView)!!).performItemClick(0)
        // OK confirms the chosen file; the layer is added once the queued main-thread work has
        // run.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun drawerItemsReachTheirScreens() {
        // Each drawer id, paired with the sidebar fragment it must show.
        val sidebars = listOf<Pair<Int, Class<out BaseMapFragment>>>(
            R.id.nav_project to ProjectSidebarFragment::class.java,
            R.id.nav_layers to GroupedLayerSidebarFragment::class.java,
            R.id.nav_project_attributes to ProjectAttributeFragment::class.java,
            R.id.nav_gps_status to GnssStatusFragment::class.java,
            R.id.nav_gps_skyplot to SkyplotFragment::class.java,
            R.id.nav_compass to CompassFragment::class.java,
            R.id.nav_usb_ext_gps to GnssConnectionFragment::class.java,
        )
        for ((id, screen) in sidebars) {
            nav(id)
            assertEquals(screen, activity.currentFragment!!.get()!!.javaClass)
        }
        // About opens a dialog fragment rather than a sidebar.
        nav(R.id.nav_about)
        assertTrue(activity.supportFragmentManager.fragments.any { it is AboutDialogFragment })
        nav(R.id.nav_water_quality)
        // The water-quality and sanitary-inspection items leave the map for list activities;
        // nextStartedActivity pops each recorded intent in turn.
        assertEquals(WaterQualityListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        nav(R.id.nav_sanitary_inspection)
        assertEquals(SanitaryInspectionListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun zoomOutAndCentreOnTheGnssPosition() {
        val map = activity.findViewById<ViewControl>(R.id.viewControl)
        // Zooming out steps down one level: 10 becomes 9.
        map.mapZoomLevelF = 10f
        activity.findViewById<ImageButton>(R.id.zoomOutButton).performClick()
        assertEquals(9f, map.mapZoomLevelF, 1e-4f)

        NmeaParser.source = AntennaType.External
        // 2742.000 N is 27 degrees 42 minutes, or 27.7, and 08519.440 E is 85 degrees 19.44
        // minutes, or 85.324: the camera target checked below.
        val gga = "GNGGA,123519.00,2742.000,N,08519.440,E,4,12,0.9,1300.0,M,-40.0,M,1.0,0000"
        // The sentence is fed as raw bytes ending in CR LF, the line ending of an NMEA stream.
        NmeaParser.feedBytes(("$" + gga + "*" + NmeaParser.computeChecksum(gga) + "\r\n").toByteArray())
        activity.findViewById<ImageButton>(R.id.centerOnGpsButton).performClick()
        assertEquals(27.7, map.cameraTarget.lat, 1e-6)
        assertEquals(85.324, map.cameraTarget.lon, 1e-6)
        // Centring on the position also sets the zoom to 17.
        assertEquals(17f, map.mapZoomLevelF, 1e-4f)
    }

    @Test
    fun backgroundMapIsChosenInTheLayersSidebar() {
        val sidebar = layersSidebar()
        val spinner = sidebar.requireView().findViewById<Spinner>(R.id.spinnerBackgroundMap)
        // Spinner entries are looked up by their display text, so positions come from the string
        // resources rather than fixed indexes.
        val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) as String }
        val attribution = activity.findViewById<TextView>(R.id.lblOsmAttribution)
        // a map of no size requests no tiles: the tile servers are hosts these machines lack
        activity.findViewById<ViewControl>(R.id.viewControl).layout(0, 0, 0, 0)
        // onItemSelected is called directly on the sidebar, with the index of the Bing road entry.
        sidebar.onItemSelected(spinner, null, names.indexOf(activity.getString(R.string.bing_road)), 0)
        assertEquals(BingMapProvider.roadId, AppUtils.getMapLayer()!!.backgroundMapType)
        // Choosing Bing hides the OpenStreetMap attribution label; choosing OpenStreetMap shows it
        // again.
        assertEquals(View.GONE, attribution.visibility)
        sidebar.onItemSelected(spinner, null, names.indexOf(activity.getString(R.string.openstreetmap)), 0)
        assertEquals(-66, AppUtils.getMapLayer()!!.backgroundMapType)
        assertEquals(View.VISIBLE, attribution.visibility)
    }

    @Test
    fun photosTracksAndPointLayersAreHiddenFromTheSidebar() {
        val wells = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(wells)
        // One well point, so the point layer has a marker to hide.
        Feature(layerId = wells.uuid, name = "W1").apply { save() }.addPoint(point(27.7, 85.3))
        // 0xFF0000FF is opaque blue; toInt keeps its bits as a signed colour int.
        val track = MediaCounter("t1", "Walk", "", 0xFF0000FF.toInt())
        track.save()
        track.addPoint(point(27.7, 85.3))
        track.addPoint(point(27.71, 85.3))
        // A photo placed 0.01 degrees east of the well.
        Photo("photo-1", 27.7, 85.31, 0.0, "", 0L, 0L, 1, "p.jpg").saveToDb()
        // Reopening the project draws the photo marker and the track line checked below.
        ProjectDb.openProject("Survey")
        val map = AppUtils.getMapLayer()!!
        assertTrue(map.markers.any { it.tag.startsWith("PHOTO") })
        assertTrue(map.polylines.any { it.tag.startsWith("TRACK") })

        val view = layersSidebar().requireView()
        // Unchecking each box hides the matching map objects at once, without reopening the
        // project.
        view.findViewById<CheckBox>(R.id.checkShowPhotos).isChecked = false
        view.findViewById<CheckBox>(R.id.checkShowTracks).isChecked = false
        view.findViewById<CheckBox>(R.id.checkPointLayers).isChecked = false
        assertTrue(map.markers.none { it.tag.startsWith("PHOTO") || it.tag.contains(wells.uuid) })
        assertTrue(map.polylines.none { it.tag.startsWith("TRACK") })
        // Hiding point layers also stores the layer itself as not visible.
        assertFalse(Layer.findById(wells.uuid)!!.isVisible)
        // they stay hidden when the project is opened again
        ProjectDb.openProject("Survey")
        assertTrue(map.markers.none { it.tag.startsWith("PHOTO") || it.tag.contains(wells.uuid) })
        assertTrue(map.polylines.none { it.tag.startsWith("TRACK") })
    }

    @Test
    fun geojsonFileIsAddedFromTheMapsFolderAndDrawn() {
        // The GeoJSON folder may not exist yet on this file system.
        getGeojsonFolder().mkdirs()
        File(getGeojsonFolder(), "pipes.geojson").writeText(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"name":"Main"},
               "geometry":{"type":"LineString","coordinates":[[85.3,27.7],[85.31,27.71]]}}]}"""
        )
        addFromMenu(layersSidebar(), R.id.action_add_geojson)
        // MapLayer.all holds the added map layers; the file is the only one.
        val layer = MapLayer.all.single() as VectorLayer
        // The layer name is the file name without its extension.
        assertEquals("pipes", layer.name)
        // Vector lines are tagged VL, then the layer name, then the feature; the one LineString
        // gives one line.
        assertEquals(1, AppUtils.getMapLayer()!!.savedPolylines.count { it.tag.startsWith("VL||pipes||") })
    }

    @Test
    fun mbtilesFileIsAddedFromTheMapsFolder() {
        getMbtilesFolder().mkdirs()
        val file = File(getMbtilesFolder(), "valley.mbtiles")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        }
        addFromMenu(layersSidebar(), R.id.action_add_mbtile)
        val layer = MapLayer.all.single() as MbtilesLayer
        assertEquals("valley", layer.name)
        // The stored path is canonical, so it is compared with the file's canonical path.
        assertEquals(file.canonicalPath, layer.path)
        assertTrue(AppUtils.getMapLayer()!!.overlayLayers.any { it.id == layer.id })
    }

    @Test
    fun geopackageIsAddedAndItsChosenTableDrawn() {
        getGeopackageFolder().mkdirs()
        val file = File(getGeopackageFolder(), "water.gpkg")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE gpkg_contents(table_name TEXT PRIMARY KEY, data_type TEXT, identifier TEXT, srs_id INTEGER)")
            db.execSQL("CREATE TABLE gpkg_geometry_columns(table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)")
            db.execSQL("CREATE TABLE taps(fid INTEGER PRIMARY KEY, geom BLOB, name TEXT)")
            db.execSQL("INSERT INTO gpkg_contents VALUES('taps','features','taps',4326)")
            db.execSQL("INSERT INTO gpkg_geometry_columns VALUES('taps','geom','POINT',4326,0,0)")
            // GPKG header without envelope, then a little-endian WKB point
            val geom = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN)
                .put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(1).putInt(4326)
                .put(1).putInt(1).putDouble(85.3).putDouble(27.7)
            // fid is left for SQLite to assign; the geometry goes in as a blob.
            db.execSQL("INSERT INTO taps(geom, name) VALUES (?, 'Tap 1')", arrayOf<Any>(geom.array()))
        }
        addFromMenu(layersSidebar(), R.id.action_add_geopackage)
        // Opening the GeoPackage runs as a background task. The loop waits up to 10 s for it,
        // draining the main looper on each turn so the results it posts are handled.
        val deadline = System.currentTimeMillis() + 10000
        while (MapCanvas.runningTask() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        idle()
        // After loading, a dialog lists the feature tables to choose from.
        val select = activity.supportFragmentManager.fragments.filterIsInstance<LayerSelectDialog>().single()
        val dialog = select.dialog as android.app.AlertDialog
        val list = dialog.findViewById<ListView>(R.id.lvGpkgLayers)
        // The checkbox of the first row, taps, is ticked through a row view made by the adapter.
        list.adapter.getView(0, null, list).findViewById<CheckBox>(R.id.chkTable).isChecked = true
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("taps"), (MapLayer.all.single() as GeoPackageLayer).visibleTables)
        // The chosen table's one point is drawn as a marker tagged with the file name and the
        // table name.
        assertEquals(1, AppUtils.getMapLayer()!!.savedMarkers.count { it.tag.startsWith("VL||water||taps||") })
    }

    @Test
    fun shapefileStyledWithASingleSymbolIsRedrawn() {
        val base = File(getShapefilesFolder(), "roads")
        // One line feature, with the attribute value Ring Road.
        ShapefileFixture.writeShapefile(base, listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71))), listOf("Ring Road"))
        // The layer is saved to the project rather than added through the menu, then cleared from
        // the map, so the restyle has to draw it again.
        ShapefileLayer(null, "Roads", base.path, true, 9000).save()
        AppUtils.getMapLayer()!!.clearAllLayers()
        val sidebar = layersSidebar()
        // Source entry 1 makes the sidebar list the saved layer.
        sidebar.requireView().findViewById<Spinner>(R.id.spinnerLayerSource).setSelection(1)
        idle()
        val list = sidebar.requireView().findViewById<ListView>(R.id.listLayers)
        list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.btnSettings).performClick()
        idle()
        val style = activity.supportFragmentManager.fragments.filterIsInstance<SymbolStyleDialog>().single().dialog as android.app.AlertDialog
        // Single-value style opens the symbol picker, which sets one symbol for all features.
        style.findViewById<ImageButton>(R.id.btnSingleValueStyle).performClick()
        idle()
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<LayerSymbolDialog>().single()
        // The colour is set directly on the picker's symbol; the picker is confirmed first, then
        // the style dialog.
        picker.symbol.lineColor = android.graphics.Color.BLUE
        (picker.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        style.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val line = AppUtils.getMapLayer()!!.savedPolylines.single { it.tag.startsWith("VL||Roads||") }
        // The redrawn line carries the new colour.
        assertEquals(android.graphics.Color.BLUE, line.color)
    }

    @Test
    fun settingsScreenReportsWhatChanged() {
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_settings))
        // Settings is opened for a result; the recorded intent is used to start the settings
        // activity by hand.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(settings)
        // Changing the distance unit counts as a map setting only.
        prefs.edit().putString("pref_distance_unit", "Feet, Miles").commit()
        assertTrue(SettingsActivity.mapSettingsChanged)
        assertFalse(SettingsActivity.locationSettingsChanged)
        // Turning GNSS off counts as a location setting.
        prefs.edit().putBoolean("pref_gnss_enabled", false).commit()
        assertTrue(SettingsActivity.locationSettingsChanged)
    }
}
