/*
 * Tests the grouped layer sidebar of MapsActivity: adding shapefile, GeoJSON, XYZ tile and WMS
 * layers; hiding, reordering, deleting and restyling external layers; and rebuilding dialogs from
 * their arguments. setUp opens the Layers project with no background map and shows a fresh
 * sidebar, and tearDown closes the shared ProjectDb so each test starts with its own. Layers are
 * written with ShapefileFixture or saved directly. Each test checks both the saved list in
 * MapLayer.all and what the map controller from AppUtils draws, where shapefile lines are tagged
 * VL||layer name||feature index. The WMS tests answer capabilities requests from a local
 * HttpServer on a free port.
 */
package app.ui

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import antenna.FixType
import antenna.GeoPoint
import app.layers.TileLayer
import app.map.MapCanvas
import app.model.Symbol
import dialogs.LayerSelectDialog
import dialogs.SymbolStyleDialog
import app.geopackage.GeoPackageLayer
import app.wms.WmsLayer
import com.sun.net.httpserver.HttpServer
import dialogs.WmsLayerDialog
import java.net.InetSocketAddress
import app.maplayer.MapLayer
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.getShapefilesFolder
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import dialogs.TileLayerDialogFragment
import shapefile.ShapefileFixture
import shapefile.ShapefileLayer
import unnamed.FileChooserDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupedLayerSidebarFragmentTest {

    private lateinit var activity: MapsActivity
    private lateinit var sidebar: GroupedLayerSidebarFragment

    @Before
    fun setUp() {
        // Grants location and storage permissions before the activity is built, so setup runs
        // without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // no background map: its tiles come from servers these tests don't reach
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("BackgroundMapType", 0).commit()
        activity = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", "Layers")).setup().get()
        sidebar = GroupedLayerSidebarFragment()
        // The sidebar is shown directly rather than through the drawer menu.
        activity.showSidebarFragment(sidebar)
        // Runs the transaction and its first layout so requireView works in the tests.
        idle()
    }

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    /**
     * Runs every task queued on the main looper; it is called after clicks and transactions so
     * posted UI work is done before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks a menu item of the add-layer popup, as a tap on it does. */
    private fun chooseAddMenuItem(id: Int) {
        // The handler is private, so reflection calls it with a bare menu item that carries only
        // the id and never shows the popup.
        val m = GroupedLayerSidebarFragment::class.java.getDeclaredMethod("onAddLayerMenuItemClick", android.view.MenuItem::class.java)
        m.isAccessible = true
        m.invoke(sidebar, RoboMenuItem(id))
        idle()
    }

    @Test
    fun addedShapefileIsDrawnAndATappedLineShowsItsAttributes() {
        val base = File(getShapefilesFolder(), "roads")
        // Writes a shapefile named roads with two two-point lines whose NAME values are Ring Road
        // and Trail, in feature order.
        ShapefileFixture.writeShapefile(
            base,
            listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71)), listOf(doubleArrayOf(84.0, 28.2), doubleArrayOf(84.1, 28.3))),
            listOf("Ring Road", "Trail")
        )
        chooseAddMenuItem(R.id.action_add_shapefile)
        // The add-shapefile item must open exactly one FileChooserDialog.
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<FileChooserDialog>().single()
        val dialog = chooser.dialog as android.app.AlertDialog
        // Looks for the list by android.R.id.list and falls back to searching the dialog window's
        // view tree.
        val list = (dialog.findViewById<ListView>(android.R.id.list) ?: findList(dialog.window!!.decorView))!!
        assertEquals(listOf("roads.shp"), chooser.files.map { it.name })
        shadowOf(list).performItemClick(0)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Loading runs as a MapCanvas background task; the loop idles the main looper until no
        // task is running, for up to 10 s.
        val deadline = System.currentTimeMillis() + 10000
        while (MapCanvas.runningTask() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }

        // Exactly one layer is saved, named after the file's base name and pointing at its
        // canonical path.
        val layer = MapLayer.all.single() as ShapefileLayer
        assertEquals("roads", layer.name)
        assertEquals(base.canonicalPath, layer.path)
        val controller = AppUtils.getMapLayer()!!
        // Two features give two lines tagged with the layer name roads.
        val lines = controller.savedPolylines.filter { it.tag.startsWith("VL||roads||") }
        assertEquals(2, lines.size)
        // the list shows the external layer once "External Layers" is chosen
        val sourceSpinner = sidebar.requireView().findViewById<android.widget.Spinner>(R.id.spinnerLayerSource)
        // Position 1 of the source spinner selects external layers, and the list then holds the
        // single shapefile layer.
        sourceSpinner.setSelection(1)
        idle()
        assertEquals(1, sidebar.requireView().findViewById<ListView>(R.id.listLayers).adapter.count)

        // Tapping the line whose tag ends in ||1, the second feature, opens its properties panel.
        controller.handlePolylineTap(lines.single { it.tag.endsWith("||1") })
        idle()
        val props = activity.currentFragment!!.get() as ShapeFilePropertiesFragment
        val rows = props.requireView().findViewById<LinearLayout>(R.id.attributesLayout)
        // Each attribute is a row with a name view and a value view; the first row shows NAME with
        // the second feature's value, Trail.
        val row = rows.getChildAt(0) as LinearLayout
        assertEquals("NAME", (row.getChildAt(0) as TextView).text.toString())
        assertEquals("Trail", (row.getChildAt(1) as TextView).text.toString())

        // a fix posted just as the panel closes is dropped
        Thread { props.onPointChanged(GeoPoint(27.7, 85.3, 0.0, 0.0, 0L, 0L, 0.0, FixType.Single, 0.0, 0.0, 1.0, 1.0)) }
            .apply { start(); join() }
        // The posting thread has already finished, so the update waits on the looper and runs in
        // the idle after the panel is removed; the test passes if nothing throws.
        activity.supportFragmentManager.beginTransaction().remove(props).commitNow()
        idle()
    }

    @Test
    fun geojsonImportedWithoutAMapIsSaved() {
        // With no map controller set, the import must still save the layer.
        AppUtils.setMapLayer(null)
        val file = File(getShapefilesFolder(), "wells.geojson").apply { writeText("{\"type\":\"FeatureCollection\",\"features\":[]}") }
        // importGeojsonFile is private and is called with a layer name and an empty
        // FeatureCollection; it must return true.
        val import = GroupedLayerSidebarFragment::class.java.getDeclaredMethod("importGeojsonFile", String::class.java, File::class.java)
        import.isAccessible = true
        assertEquals(true, import.invoke(sidebar, "wells", file))
        assertEquals("wells", MapLayer.all.single().name)
    }

    /**
     * Depth-first search of a view tree that returns the first ListView found, or null if there is
     * none.
     */
    private fun findList(v: android.view.View): ListView? {
        if (v is ListView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun hidingAnExternalLayerInTheListHidesItAndIsSaved() {
        val base = File(getShapefilesFolder(), "roads")
        ShapefileFixture.writeShapefile(base, listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71))), listOf("Ring Road"))
        // Saved as a visible layer; clearAllLayers then removes what the map had drawn, so the
        // list comes from the saved layer alone.
        ShapefileLayer(null, "Roads", base.path, true, 9000).save()
        AppUtils.getMapLayer()!!.clearAllLayers()
        val sourceSpinner = sidebar.requireView().findViewById<android.widget.Spinner>(R.id.spinnerLayerSource)
        sourceSpinner.setSelection(1)
        idle()
        val list = sidebar.requireView().findViewById<ListView>(R.id.listLayers)
        // getView builds the first row directly, and clicks on its views act on that row's layer.
        val row = list.adapter.getView(0, null, list)
        val visible = row.findViewById<CheckBox>(R.id.chkVisible)
        assertTrue(visible.isChecked)
        visible.performClick()
        idle()

        // Unchecking saves the layer as hidden and removes its lines from the map.
        assertFalse(MapLayer.all.single().isVisible)
        assertTrue(AppUtils.getMapLayer()!!.savedPolylines.none { it.tag.startsWith("VL||Roads||") })
    }

    @Test
    fun xyzLayerFromTheDialogIsSavedAndAddedToTheMap() {
        chooseAddMenuItem(R.id.action_add_xyz_tiles)
        // The XYZ item opens exactly one TileLayerDialogFragment.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TileLayerDialogFragment>().single().dialog as android.app.AlertDialog
        dialog.findViewById<EditText>(R.id.txtLayerName).setText("Local tiles")
        dialog.findViewById<EditText>(R.id.txtURL).setText("http://localhost:8080/{z}/{x}/{y}.png")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val layer = MapLayer.all.single() as TileLayer
        assertEquals("Local tiles", layer.layerName)
        assertEquals("http://localhost:8080/{z}/{x}/{y}.png", layer.url)
        assertTrue(layer.isVisible)
        // Tile caching stays off because the dialog's option was not changed.
        assertFalse(layer.cacheTiles)
        // The new layer is also added to the map's overlays, matched by id.
        assertTrue(AppUtils.getMapLayer()!!.overlayLayers.any { it.id == layer.id })
    }

    @Test
    fun externalLayersAreReorderedAndDeletedFromTheList() {
        val base = File(getShapefilesFolder(), "roads")
        ShapefileFixture.writeShapefile(base, listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71))), listOf("Ring Road"))
        ShapefileLayer(null, "Roads", base.path, true, 9000).save()
        // A second layer uses the same file with a later order value, so Roads is listed before
        // Trails.
        ShapefileLayer(null, "Trails", base.path, true, 9001).save()
        AppUtils.getMapLayer()!!.clearAllLayers()
        sidebar.requireView().findViewById<android.widget.Spinner>(R.id.spinnerLayerSource).setSelection(1)
        idle()
        val list = sidebar.requireView().findViewById<ListView>(R.id.listLayers)
        // Moving the first row, Roads, down swaps it with Trails, and the saved order changes at
        // once.
        list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.btnDown).performClick()
        assertEquals(listOf("Trails", "Roads"), MapLayer.all.map { it.name })

        // After the move, Trails is row 0, so the delete button and confirmation act on it.
        list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.btnDelete).performClick()
        idle()
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Roads"), MapLayer.all.map { it.name })
        // Trails is gone from the saved list, the map canvas and the list adapter alike.
        assertEquals(listOf("Roads"), AppUtils.getMapLayer()!!.mapCanvas.layers.map { it.name })
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun wmsLayerIsPickedFromTheServerCapabilitiesAndSaved() {
        // A minimal capabilities document offering PNG in EPSG:3857 with one layer, whose Name is
        // rivers and whose Title is Rivers.
        val doc = """<WMS_Capabilities version="1.3.0"><Capability>
              <Request><GetMap><Format>image/png</Format></GetMap></Request>
              <Layer><CRS>EPSG:3857</CRS><Layer><Name>rivers</Name><Title>Rivers</Title></Layer></Layer>
            </Capability></WMS_Capabilities>""".toByteArray()
        // Port 0 lets the OS choose a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/wms") { ex ->
            ex.sendResponseHeaders(200, doc.size.toLong())
            ex.responseBody.use { it.write(doc) }
        }
        server.start()
        try {
            chooseAddMenuItem(R.id.action_add_wms)
            val dialog = activity.supportFragmentManager.fragments.filterIsInstance<WmsLayerDialog>().single().dialog as android.app.AlertDialog
            dialog.findViewById<EditText>(R.id.txtName).setText("Rivers")
            dialog.findViewById<EditText>(R.id.txtUrl).setText("http://localhost:${server.address.port}/wms")
            // Fetches the capabilities in the background; the loop waits up to 10 s for the
            // AppCompat layer picker to appear.
            dialog.findViewById<Button>(R.id.btnSelectWmsLayer).performClick()
            val deadline = System.currentTimeMillis() + 10000
            while (ShadowDialog.getLatestDialog() !is androidx.appcompat.app.AlertDialog && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            // Choosing the first entry puts the layer's Name, not its Title, into the WMS name
            // field.
            shadowOf(picker.listView).performItemClick(0)
            idle()
            assertEquals("rivers", dialog.findViewById<EditText>(R.id.txtWmsName).text.toString())
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        } finally {
            // Stops the server with no delay even if an assertion failed.
            server.stop(0)
        }

        val layer = MapLayer.all.single() as WmsLayer
        assertEquals("Rivers", layer.name)
        assertEquals("rivers", layer.wmsName)
        assertTrue(AppUtils.getMapLayer()!!.overlayLayers.any { it.id == layer.id })
    }

    /** A new instance with the old arguments only, as the system makes when it re-creates a dialog. */
    private fun <T : androidx.fragment.app.DialogFragment> recreated(f: T): T {
        // Uses the no-argument constructor, so anything the original held outside its arguments is
        // lost, and the dialog must rebuild it from them.
        val again = f.javaClass.getDeclaredConstructor().newInstance()
        again.arguments = f.arguments
        again.show(activity.supportFragmentManager, "")
        idle()
        return again
    }

    @Test
    fun recreatedEditDialogsSaveTheLayerTheyEdit() {
        // Both layers are saved first, and their edit dialogs are then replaced by recreated
        // copies.
        val tiles = TileLayer(null, "Tiles", "http://localhost/{z}/{x}/{y}.png", true, false, 9000).apply { save() }
        val wms = WmsLayer(null, "Rivers", "http://localhost/wms", "rivers", true, false, 9001).apply { save() }
        for (f in listOf(TileLayerDialogFragment.newEditInstance(tiles, null), WmsLayerDialog.newInstanceForEdit(wms, null))) {
            (recreated(f).dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Confirming each recreated edit dialog updates the layer it was opened for: the names
        // stay Tiles and Rivers, and no extra layer appears.
        assertEquals(listOf("Tiles", "Rivers"), MapLayer.all.map { it.name })
    }

    @Test
    fun recreatedStyleDialogsFindTheirLayerAgain() {
        // The GeoPackage path points at no file; only the layer id is compared after recreation.
        val gpkg = GeoPackageLayer(null, "water", File(getShapefilesFolder(), "none.gpkg").path, true, 9000, "").apply { save() }
        assertEquals(gpkg.id, recreated(LayerSelectDialog.newInstance(gpkg)).layer.id)
        val base = File(getShapefilesFolder(), "roads")
        ShapefileFixture.writeShapefile(base, listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71))), listOf("Ring Road"))
        val roads = ShapefileLayer(null, "Roads", base.path, true, 9001).apply { save() }
        // The recreated style dialog must find the shapefile layer again from its arguments alone.
        assertEquals(roads.id, recreated(SymbolStyleDialog.create(roads, "") { }).layer!!.id)
    }

    @Test
    fun wmsDialogClosedWhileItsLayersLoadLeavesQuietly() {
        val doc = """<WMS_Capabilities version="1.3.0"><Capability><Request><GetMap><Format>image/png</Format></GetMap></Request>
              <Layer><CRS>EPSG:3857</CRS><Layer><Name>rivers</Name><Title>Rivers</Title></Layer></Layer></Capability></WMS_Capabilities>""".toByteArray()
        // The server holds its reply until this latch opens, so the dialog can be closed while the
        // request is in flight.
        val answer = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/wms") { ex ->
            answer.await(10, TimeUnit.SECONDS)
            ex.sendResponseHeaders(200, doc.size.toLong())
            ex.responseBody.use { it.write(doc) }
        }
        server.start()
        try {
            chooseAddMenuItem(R.id.action_add_wms)
            val wms = activity.supportFragmentManager.fragments.filterIsInstance<WmsLayerDialog>().single()
            val dialog = wms.dialog as android.app.AlertDialog
            dialog.findViewById<EditText>(R.id.txtUrl).setText("http://localhost:${server.address.port}/wms")
            dialog.findViewById<Button>(R.id.btnSelectWmsLayer).performClick()
            // The dialog opened by the click is the progress dialog for the load.
            val progress = ShadowDialog.getLatestDialog()
            // The WMS dialog is dismissed and idled away before the reply is released.
            wms.dismiss()
            idle()
            answer.countDown()
            val deadline = System.currentTimeMillis() + 10000
            // The progress dialog must close once the late reply arrives, even though its WMS
            // dialog is gone.
            while (progress.isShowing && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle()
            }
            assertFalse(progress.isShowing)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shapefileStyledByCategoriesOfAFieldIsRedrawn() {
        val base = File(getShapefilesFolder(), "roads")
        ShapefileFixture.writeShapefile(
            base,
            listOf(listOf(doubleArrayOf(85.3, 27.7), doubleArrayOf(85.31, 27.71)), listOf(doubleArrayOf(84.0, 28.2), doubleArrayOf(84.1, 28.3))),
            listOf("Ring Road", "Trail")
        )
        ShapefileLayer(null, "Roads", base.path, true, 9000).save()
        AppUtils.getMapLayer()!!.clearAllLayers()
        sidebar.requireView().findViewById<android.widget.Spinner>(R.id.spinnerLayerSource).setSelection(1)
        idle()
        val list = sidebar.requireView().findViewById<ListView>(R.id.listLayers)
        // The settings button on the row opens a SymbolStyleDialog for the layer.
        list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.btnSettings).performClick()
        idle()
        val styleDialog = activity.supportFragmentManager.fragments.filterIsInstance<SymbolStyleDialog>().single()
        val dialog = styleDialog.dialog as android.app.AlertDialog
        // Mode position 1 with field position 0 selects styling by categories of the first field;
        // Categorize then makes one category per distinct value.
        dialog.findViewById<android.widget.Spinner>(R.id.spnStyleMode).setSelection(1)
        dialog.findViewById<android.widget.Spinner>(R.id.spnField).setSelection(0)
        idle()
        dialog.findViewById<ImageButton>(R.id.btnCategorize).performClick()
        val categories = styleDialog.categoryAdapter!!.items
        assertEquals(listOf("Ring Road", "Trail"), categories.map { it.label })
        // Only Ring Road gets a red line, and Trail keeps its default symbol.
        categories[0].symbol = Symbol(lineColor = Color.RED)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val lines = AppUtils.getMapLayer()!!.savedPolylines.filter { it.tag.startsWith("VL||Roads||") }
        // Line ||0, Ring Road, is drawn red, and line ||1, Trail, keeps the line color of a
        // default Symbol().
        assertEquals(Color.RED, lines.single { it.tag.endsWith("||0") }.color)
        assertEquals(Symbol().lineColor, lines.single { it.tag.endsWith("||1") }.color)
    }
}
