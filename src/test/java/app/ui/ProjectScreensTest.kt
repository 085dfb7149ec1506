/*
 * Exercises the project and layer screens reached from MapsActivity's drawer, with every dialog
 * driven through its real buttons under Robolectric. start() builds the activity with or without a
 * project name, and drawer() selects a menu item and returns the fragment it shows. shown() picks
 * the newest dialog of a type, while press() and enterText() click its buttons. Project state
 * lives in the static ProjectDb.current, which tearDown closes and clears together with the map
 * layer. Every interaction is followed by idle() so that dialogs and fragment transactions posted
 * to the main looper have run before anything is asserted.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.IconShape
import app.model.Layer
import app.model.Symbol
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.ViewIds
import app.storage.getProjectsFolder
import dialogs.AttachmentPickerDialog
import dialogs.AttributeEditorFragment
import dialogs.ConfirmDialog
import dialogs.LayerSettingsDialog
import dialogs.LayerSymbolDialog
import dialogs.NewLayerDialog
import dialogs.OpenProjectDialog
import dialogs.OpenProjectDialogFragment
import dialogs.PointSymbolDialog
import dialogs.TextInputDialog
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.nwash.NewProjectActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** The project and feature-layer screens of issue 3, opened from the map screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class ProjectScreensTest {

    /**
     * Set by start(), which every test except the standalone dialog test calls first.
     */
    private lateinit var activity: MapsActivity
    private lateinit var controller: ActivityController<MapsActivity>

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Background map type 0 turns the map background off for these tests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
    }

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With a null name no extra is put, so the activity starts without a requested project and
     * falls back to the chooser or to NewProjectActivity.
     */
    private fun start(projectName: String?) {
        val intent = Intent()
        if (projectName != null) intent.putExtra("projectName", projectName)
        controller = Robolectric.buildActivity(MapsActivity::class.java, intent).setup()
        activity = controller.get()
        idle()
    }

    /**
     * Simulates choosing a drawer entry and returns whatever fragment the activity now shows;
     * callers cast it to the screen they expect.
     */
    private fun drawer(id: Int): BaseMapFragment {
        activity.onNavigationItemSelected(RoboMenuItem(id))
        idle()
        return activity.currentFragment!!.get()!!
    }

    /**
     * Takes the last fragment of the type, which is the most recently added when several are
     * present, and throws when there is none.
     */
    private inline fun <reified T : DialogFragment> shown(): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * Handles both the framework and the AppCompat AlertDialog; a dialog of any other class gets
     * no click, though the looper still idles.
     */
    private fun press(f: DialogFragment, which: Int) {
        when (val d = f.dialog) {
            is AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    /**
     * Types into the dialog's R.id.input field and confirms it with the positive button.
     */
    private fun enterText(f: TextInputDialog, text: String) {
        f.dialog!!.findViewById<EditText>(R.id.input).setText(text)
        press(f, DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Recursive search of a view tree, parent before its children; for a group holding a TextView
     * and an EditText, asking for EditText returns just that one.
     */
    private fun <T : View> find(v: View, cls: Class<T>): List<T> =
        if (cls.isInstance(v)) listOf(cls.cast(v)!!)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), cls) } else emptyList()

    @Test
    fun chooserAtStartOpensAnotherProject() {
        // Creates two project files and then closes everything, so the activity starts with
        // projects on disk but none open.
        ProjectDb.openProject("Other")
        ProjectDb.openProject("Survey")
        ProjectDb.current!!.close()
        ProjectDb.current = null
        start(null)
        shown<OpenProjectDialogFragment>().dialog!!.findViewById<Button>(R.id.btnOpenOther).performClick()
        idle()
        val picker = shown<OpenProjectDialog>()
        // Position 0 is "Other", which the assert below confirms.
        shadowOf(picker.projectList).performItemClick(0)
        idle()
        assertEquals("Other", ProjectDb.current!!.projectName)
        assertEquals("Other", activity.findViewById<Toolbar>(R.id.toolbar).subtitle)
        assertTrue(activity.supportFragmentManager.fragments.none { it is OpenProjectDialogFragment })
        // Choosing a project closes only the chooser, not the map screen.
        assertFalse(activity.isFinishing)
    }

    /** NewProjectActivity writes the project file and hands its name back to the map screen. */
    private fun newProjectCreated(name: String) {
        assertEquals(NewProjectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Writes the project file that the map screen then opens.
        ProjectDb(name).close()
        // Runs the lifecycle of an activity brought back with a new intent, which is how the
        // created project's name reaches the map screen.
        controller.pause().stop().newIntent(Intent().putExtra("projectName", name)).restart().resume().postResume()
        idle()
        assertEquals(name, ProjectDb.current!!.projectName)
        assertEquals(name, activity.findViewById<Toolbar>(R.id.toolbar).subtitle)
    }

    @Test
    fun withoutProjectsANewProjectIsCreatedAndOpened() {
        start(null)
        newProjectCreated("Wells")
    }

    @Test
    fun defaultProjectShowsFeatureInfoAndTheNwashLists() {
        start(null)
        // NewProjectActivity is left without a project; the layers sidebar makes the default one
        assertEquals(NewProjectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        drawer(R.id.nav_layers)
        // Opening the layers sidebar without a project creates and opens one named "Default".
        assertEquals("Default", ProjectDb.current!!.projectName)
        val layer = Layer.create("Taps", GeometryType.POINT, Symbol(), false)
        Layer.add(layer)
        val tap = Feature(layerId = layer.uuid, name = "T1")
        tap.save()
        tap.addPoint(FeaturePoint("", tap.uuid, 0, 27.7, 85.3, 1300.0, 0.0, 0L, 0L, 0.0, 1, 0.0, "", ""))
        val map = AppUtils.getMapLayer()!!
        map.reloadAll()
        map.handleMarkerTap(map.markers.first { it.tag.contains(tap.uuid) })
        idle()
        val info = (activity.currentFragment!!.get() as PointInfoFragment).requireView()
        assertTrue(info.findViewById<TextView>(ViewIds.txtPointInfo).text.startsWith("ID: ${tap.id}"))

        // Each drawer entry starts its list activity; that activity is then built from the
        // captured intent and must show its empty view, because the new project has no records.
        for ((item, screen) in listOf(R.id.nav_water_quality to WaterQualityListActivity::class.java,
                R.id.nav_sanitary_inspection to SanitaryInspectionListActivity::class.java)) {
            activity.onNavigationItemSelected(RoboMenuItem(item))
            val list = Robolectric.buildActivity(screen, shadowOf(activity).nextStartedActivity).setup().get()
            assertEquals(View.VISIBLE, list.findViewById<TextView>(ViewIds.tv_empty).visibility)
        }
    }

    @Test
    fun newProjectFromTheChooserIsOpenedWithItsAttributes() {
        ProjectDb.openProject("Other")
        ProjectDb.current!!.close()
        ProjectDb.current = null
        start(null)
        shown<OpenProjectDialogFragment>().dialog!!.findViewById<Button>(R.id.btnOpenOther).performClick()
        idle()
        // The picker's negative button leads to creating a new project instead of opening one.
        press(shown<OpenProjectDialog>(), DialogInterface.BUTTON_NEGATIVE)
        newProjectCreated("Wells")
        assertTrue(activity.supportFragmentManager.fragments.none { it is OpenProjectDialog || it is OpenProjectDialogFragment })
        // A project made from the chooser opens straight into its attribute form.
        assertTrue(activity.currentFragment!!.get() is ProjectAttributeFragment)
    }

    @Test
    fun projectSidebarOpensRenamesAndDeletesProjects() {
        start("Survey")
        // Reopening "Survey" last leaves it as the current project while both files exist.
        ProjectDb.openProject("Other")
        ProjectDb.openProject("Survey")
        val sidebar = drawer(R.id.nav_project) as ProjectSidebarFragment
        val list = sidebar.requireView().findViewById<ListView>(R.id.projectList)
        // The sidebar lists "Other" before "Survey".
        assertEquals(listOf("Other", "Survey"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        shadowOf(list).performItemClick(0)
        assertEquals("Other", activity.findViewById<Toolbar>(R.id.toolbar).subtitle)

        // The adapter's listener is called directly, as the row's rename control would call it.
        sidebar.adapter.onRenameProjectListener!!.invoke("Other")
        idle()
        enterText(shown(), "Wells 2024")
        assertEquals("Wells 2024", ProjectDb.current!!.projectName)
        // Renaming the open project renames its file, so the old name's file is gone.
        assertFalse(File(getProjectsFolder(), "Other.swm2").exists())

        sidebar.adapter.onDeleteProjectListener!!.invoke("Survey")
        idle()
        press(shown<ConfirmDialog>(), DialogInterface.BUTTON_POSITIVE)
        // "Survey" is deleted while "Wells 2024" stays open, and the list adapter is refreshed
        // with it.
        assertEquals(listOf("Wells 2024"), ProjectDb.listProjects())
        assertEquals(1, list.adapter.count)

        // with no project open, a listed project is renamed all the same
        ProjectDb.current!!.close()
        ProjectDb.current = null
        sidebar.adapter.onRenameProjectListener!!.invoke("Wells 2024")
        idle()
        enterText(shown(), "Wells 2025")
        assertEquals(listOf("Wells 2025"), ProjectDb.listProjects())
    }

    @Test
    fun confirmDialogMadeNotCancelableStaysOnBack() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The last argument false makes the dialog non-cancelable, so back must leave it showing.
        val dialog = ConfirmDialog.createWithText("Delete", "Sure?", "Yes", "No", false)
        dialog.show(host.supportFragmentManager, "")
        idle()
        dialog.requireDialog().onBackPressed()
        assertTrue(dialog.requireDialog().isShowing)
    }

    @Test
    fun projectAttributesAreAddedEditedAndDeleted() {
        start("Survey")
        // A var, because the form is fetched again after the drawer reopens it.
        var form = drawer(R.id.nav_project_attributes) as ProjectAttributeFragment
        form.requireView().findViewById<ImageButton>(R.id.addButton).performClick()
        idle()
        val add = shown<AttributeEditorFragment>()
        add.txtAttrName.setText("District")
        // Type position 2 is one that shows its value as a Spinner, as the assert below checks.
        add.spnAttrType.setSelection(2)
        add.btnAddOption.performClick()
        idle()
        enterText(shown(), "Kaski")
        press(add, DialogInterface.BUTTON_POSITIVE)
        var table = form.requireView().findViewById<TableLayout>(R.id.attributeTable)
        // the new attribute's rows come last
        val nameRow = table.childCount - 2
        assertTrue((table.getChildAt(nameRow + 1) as TableRow).getChildAt(0) is Spinner)
        form.requireView().findViewById<ImageButton>(R.id.saveButton).performClick()
        // After saving, the value is the first option added.
        assertEquals("Kaski", ProjectDb.current!!.getAttributes().single { it.name == "District" }.value)

        (table.getChildAt(nameRow) as TableRow).getChildAt(1).performClick()
        idle()
        // Clicking the name row's second cell opens the editor on the existing attribute, and the
        // added option is appended to its list.
        val edit = shown<AttributeEditorFragment>()
        edit.btnAddOption.performClick()
        idle()
        enterText(shown(), "Lamjung")
        press(edit, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Kaski", "Lamjung"), ProjectDb.current!!.getAttributes().single { it.name == "District" }.options)
        // reopened, the cleared value shows the first option and leaves the form unchanged
        drawer(R.id.nav_project)
        form = drawer(R.id.nav_project_attributes) as ProjectAttributeFragment
        // Reopening the form through another drawer screen must not mark it dirty, even though the
        // shown value is filled in from the first option.
        assertFalse(form.dirty)
        table = form.requireView().findViewById(R.id.attributeTable)

        (table.getChildAt(nameRow) as TableRow).getChildAt(1).performClick()
        idle()
        // The neutral button asks to delete the attribute, the confirm dialog accepts, and the
        // save writes the removal.
        press(shown<AttributeEditorFragment>(), DialogInterface.BUTTON_NEUTRAL)
        press(shown<ConfirmDialog>(), DialogInterface.BUTTON_POSITIVE)
        form.requireView().findViewById<ImageButton>(R.id.saveButton).performClick()
        assertTrue(ProjectDb.current!!.getAttributes().none { it.name == "District" })
    }

    @Test
    fun newLayersOfEachGeometryTypeGetTheirSymbols() {
        start("Survey")
        val sidebar = drawer(R.id.nav_layers) as GroupedLayerSidebarFragment
        // The private menu handler is reached through reflection and called with a fake menu item
        // for each action.
        val menu = GroupedLayerSidebarFragment::class.java.getDeclaredMethod("onAddLayerMenuItemClick", android.view.MenuItem::class.java)
        menu.isAccessible = true
        // Each pair gives the type spinner position and the menu action; positions 0, 1 and 2 end
        // up as point, line and polygon layers, the last one drawn.
        for ((pos, action) in listOf(0 to R.id.action_add_feature_layer, 1 to R.id.action_add_feature_layer, 2 to R.id.action_add_drawn_layer)) {
            menu.invoke(sidebar, RoboMenuItem(action))
            idle()
            val d = shown<NewLayerDialog>().dialog!!
            d.findViewById<EditText>(R.id.txtLayerName).setText("L$pos")
            d.findViewById<Spinner>(R.id.spnLayerType).setSelection(pos)
            idle()
            d.findViewById<ImageButton>(R.id.btnLayerSymbol).performClick()
            idle()
            // A point layer opens the point symbol dialog, while line and polygon layers open the
            // general symbol dialog.
            if (pos == 0) {
                val p = shown<PointSymbolDialog>()
                // Index 1 of the point symbols gives the SQUARE shape asserted below.
                p.adapter.setSelectedIndex(1)
                press(p, DialogInterface.BUTTON_POSITIVE)
            } else {
                val s = shown<LayerSymbolDialog>()
                s.symbol.width = 5f
                press(s, DialogInterface.BUTTON_POSITIVE)
            }
            // The new-layer dialog is found again after the symbol dialog closes and is then
            // confirmed.
            press(shown<NewLayerDialog>(), DialogInterface.BUTTON_POSITIVE)
        }
        val layers = Layer.getAll().associateBy { it.name }
        assertEquals(GeometryType.POINT, layers["L0"]!!.geometryType)
        assertEquals(IconShape.SQUARE, layers["L0"]!!.symbol.shape)
        assertEquals(GeometryType.LINE, layers["L1"]!!.geometryType)
        assertEquals(5f, layers["L1"]!!.symbol.width)
        assertEquals(GeometryType.POLYGON, layers["L2"]!!.geometryType)
        assertTrue(layers["L2"]!!.drawn)
        assertFalse(layers["L0"]!!.drawn)
        assertEquals(3, sidebar.requireView().findViewById<ListView>(R.id.listLayers).adapter.count)
    }

    @Test
    fun layerSettingsRenameAddAnAttributeAndChooseTheLabel() {
        start("Survey")
        val wells = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(wells)
        val sidebar = drawer(R.id.nav_layers) as GroupedLayerSidebarFragment
        val list = sidebar.requireView().findViewById<ListView>(R.id.listLayers)
        // getView builds a fresh row for position 0, and its settings button opens the dialog for
        // that layer.
        list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.btnSettings).performClick()
        idle()
        val settings = shown<LayerSettingsDialog>()
        // Clicking the name text opens a text input whose confirmed value renames the layer in
        // storage.
        settings.txtLayerRename.performClick()
        idle()
        enterText(shown(), "Taps")
        assertEquals("Taps", Layer.findById(wells.uuid)!!.name)

        settings.btnAddLayerAttr.performClick()
        idle()
        val picker = shown<AttachmentPickerDialog>()
        // The picker's first EditText in its view tree receives the attribute name.
        find(picker.dialog!!.window!!.decorView, EditText::class.java).first().setText("Depth")
        press(picker, DialogInterface.BUTTON_POSITIVE)
        val depth = Layer.findById(wells.uuid)!!.attachments.single()
        assertEquals("Depth", depth.name)
        assertEquals(1, settings.lstAttributes.adapter.count)

        // Label spinner position 1 maps to the new attachment's key, as asserted below.
        settings.spnLabelField.setSelection(1)
        idle()
        assertEquals(depth.key, Layer.findById(wells.uuid)!!.labelField)
    }
    @Test
    fun layerSettingsRecreatedByTheSystemShowTheSameLayer() {
        start("Survey")
        val wells = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(wells)
        // the system's new instance gets only the old arguments
        LayerSettingsDialog().apply { arguments = LayerSettingsDialog.newInstance(wells).arguments }.show(activity.supportFragmentManager, "")
        idle()
        // The name is read back from the layer given in the arguments.
        assertEquals("Wells", shown<LayerSettingsDialog>().txtLayerName.text.toString())
    }

    @Test
    fun symbolDialogRecreatedWithoutItsCallerCloses() {
        start("Survey")
        // Shown with no arguments and no caller, the symbol dialog removes itself once the looper
        // runs.
        LayerSymbolDialog().show(activity.supportFragmentManager, "")
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is LayerSymbolDialog })
    }
}
