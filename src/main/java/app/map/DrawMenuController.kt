/*
 * Runs map editing from a floating action menu: its buttons switch a DrawMode, pick the layer and
 * feature being edited, toggle snapping and undo edits. The selection is kept in default shared
 * preferences, "DrawLayerName" holding a layer uuid and "DrawnItemID" a feature uuid, and is read
 * back on every getSelectedLayer or getSelectedFeature call, falling back to the first layer or
 * feature. Map and marker taps reach the controller through onMapClick and onMarkerClick and
 * become UndoAction objects, which pushUndoAction runs and stacks so undoLastAction can reverse
 * them newest first. setMode recolors the buttons for each mode, and refreshHighlights marks every
 * marker, polyline and polygon whose tag contains the selected feature's uuid. Opening the menu
 * clears the undo stack and refreshes labels; closing it deletes point-less features created here.
 */
package app.map

import android.content.DialogInterface
import android.graphics.Color
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.geo.LatLng
import app.layers.FilteredListItem
import app.localdb.ProjectType
import app.localdb.getWqType
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.Config
import app.storage.LatLngHeight
import app.storage.showToast
import app.ui.RecordSidebarFragment
import app.undo.AddPointToFeatureAction
import app.undo.AddPointToLayerAction
import app.undo.DeleteFeatureAction
import app.undo.DeleteFeaturePointAction
import app.undo.InsertPointAction
import app.undo.UndoAction
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import dialogs.ConfirmDialog
import dialogs.NewLayerDialog
import dialogs.TextInputDialog
import java.util.ArrayDeque
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

/**
 * Takes the menu and its buttons from the activity; the init block attaches every click handler,
 * so the controller must be built only after those views exist.
 */
class DrawMenuController(
    val activity: MapsActivity,
    val drawMenu: FloatingActionMenu,
    private val addPointButton: FloatingActionButton,
    private val layerButton: FloatingActionButton,
    private val itemButton: FloatingActionButton,
    private val deletePointButton: FloatingActionButton,
    private val snapButton: FloatingActionButton,
    private val recGpsButton: FloatingActionButton,
    private val undoButton: ImageButton,
    private val photoButton: ImageButton,
) {
    /**
     * Used as a stack through push and pop. It is cleared on every menu open or close and in
     * resetDrawing, so undo only reaches back to the last time the menu was toggled.
     */
    private val undoStack = ArrayDeque<UndoAction>()
    /**
     * Holds features made through addNewFeature. When the menu closes, any of them that still has
     * zero points is deleted.
     */
    val featureList = ArrayList<Feature>()
    /**
     * A copy of the selected feature's coordinates, refreshed whenever getSelectedFeature or
     * selectFeature runs, and null when no feature is selected.
     */
    private var selectedCoordinates: ArrayList<LatLngHeight>? = null

    /**
     * ADD_POINT appends to a feature or adds a point feature, INSERT_POINT inserts into a line or
     * polygon, DELETE_POINT removes on marker tap, and ADD_PHOTO waits for a map tap to take a
     * located photo.
     */
    enum class DrawMode { NONE, ADD_POINT, INSERT_POINT, DELETE_POINT, ADD_PHOTO }

    /**
     * Change it only through setMode so that the button colors and labels always match the active
     * mode.
     */
    var mode: DrawMode = DrawMode.NONE
        private set

    init {
        drawMenu.setOnMenuToggleListener { opened -> onMenuToggle(opened) }
        addPointButton.setOnClickListener { view -> onAddPointButtonClick(view) }
        layerButton.setOnClickListener { view -> onLayerButtonClick(view) }
        itemButton.setOnClickListener { view -> onFeatureButtonClick(view) }
        deletePointButton.setOnClickListener { view -> onDeleteModeClick(view) }
        snapButton.setOnClickListener { view -> onSnapButtonClick(view) }
        recGpsButton.setOnClickListener { view -> onTubeWellButtonClick(view) }

        // The color is set directly rather than through setSnapEnabled, because that method would
        // also write the preference back. The stored value defaults to true.
        if (isSnapEnabled()) {
            snapButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active)
        } else {
            snapButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
        }

        undoButton.setOnClickListener { view -> onUndoButtonClick(view) }
    }

    private fun onUndoButtonClick(view: View) {
        undoLastAction()
    }

    private fun onTubeWellButtonClick(view: View) {
        openTubeWellEditor()
    }

    private fun onSnapButtonClick(view: View) {
        toggleSnap()
    }

    private fun onDeleteModeClick(view: View) {
        toggleDeleteMode()
    }

    private fun onFeatureButtonClick(view: View) {
        showFeatureMenu()
    }

    private fun onLayerButtonClick(view: View) {
        showLayerMenu()
    }

    private fun onAddPointButtonClick(view: View) {
        cycleAddPointMode()
    }

    /**
     * Reads the open state from the menu itself rather than from the callback argument. The undo
     * stack is cleared in both directions, so edits from an earlier session cannot be undone.
     */
    private fun onMenuToggle(opened: Boolean) {
        undoStack.clear()
        // While a sidebar fragment is showing, drawing is not allowed: the stack is cleared and
        // the menu is closed again.
        if (activity.currentFragment?.get() != null) {
            resetDrawing()
            return
        }

        if (isDrawMenuOpen()) {
            // The map layer is switched to MapDrawMode.DRAWING here only when dark mode is on.
            if (Config.darkMode) {
                AppUtils.getMapLayer()?.setDrawMode(MapDrawMode.DRAWING)
            }
            setMode(DrawMode.NONE)
            snapButton.labelText = if (isSnapEnabled()) "Snap On" else "Snap Off"
            refreshLayerButtons()
            refreshHighlights()
        } else {
            setMode(DrawMode.NONE)
            // Drop newly created features that never got a point
            for (feature in featureList) {
                if (feature.getPointCount() == 0) {
                    feature.delete()
                }
            }
            // With the menu closed there is nothing to undo, so the button is hidden along with
            // the highlights.
            undoButton.visibility = View.GONE
            clearFeatureHighlights()
        }
    }

    /**
     * The first entry is the literal "New Feature". handleFeatureMenuClick checks it against
     * R.string.new_feature, so the two texts must match for the new-feature path to run. Each
     * remaining entry is one feature name from the selected layer.
     */
    private fun showFeatureMenu() {
        val popup = PopupMenu(activity, itemButton)
        val menu = popup.menu

        menu.add("New Feature")
        getFeaturesInSelectedLayer().forEach { item ->
            menu.add(item.getName())
        }

        popup.setOnMenuItemClickListener { item ->
            handleFeatureMenuClick(item)
        }
        popup.show()
    }

    /**
     * Any pick first resets the mode to NONE. A name lookup with first picks the earliest feature
     * when names repeat, and it throws if no feature has that name. Returning true marks the click
     * as handled.
     */
    private fun handleFeatureMenuClick(item: MenuItem): Boolean {
        setMode(DrawMode.NONE)
        if (item.title == activity.getString(R.string.new_feature)) {
            addNewFeature()
        } else {
            val itemTitle = item.title.toString()
            val feature = getFeaturesInSelectedLayer().first { it.getName() == itemTitle }
            selectFeature(feature)
        }
        return true
    }

    /**
     * Builds the suggested name by counting upward, e.g. layer "Pipes" with "Pipes 1" and "Pipes
     * 2" taken gives "Pipes 3". With no layer selected the name prefix is empty. The loop ends
     * because the feature list is finite, and it shows exactly one dialog.
     */
    private fun addNewFeature() {
        val layerName = this.getSelectedLayer()?.getName() ?: ""
        var num = 0

        // Suggest the first "<layer> <n>" name that is not taken yet
        while (true) {
            num++
            val nextName = "$layerName $num"
            val exists = getFeaturesInSelectedLayer().find { it.getName() == nextName }

            if (exists != null) continue

            val dialog = TextInputDialog.newInstance(
                activity.getString(R.string.new_feature),
                activity.getString(R.string.new_feature_msg),
                activity.getString(R.string.feature_name),
                activity.getString(R.string.add),
                activity.getString(R.string.cancel),
                true,
                true,
                "$layerName $num"
            )

            // Runs when the positive button is pressed. A name already used in the selected layer
            // gives a toast and false. Otherwise a new feature is saved, made current and recorded
            // in featureList, so closing the menu can delete it if no point is ever added.
            dialog.setPositiveValidator { text ->
                val duplicateName = getFeaturesInSelectedLayer().find { it.getName() == text }
                if (duplicateName != null) {
                    showToast(
                        activity,
                        activity.getString(R.string.line_exists, text)
                    )
                    false
                } else {
                    val selectedLayer = getSelectedLayer()
                    if (selectedLayer == null) {
                        false
                    } else {
                        val newFeature =
                            Feature(-1, layerId = selectedLayer.getUuid(), name = text, remarks = "")
                        newFeature.save()
                        selectFeature(newFeature)
                        featureList.add(newFeature)
                        true
                    }
                }
            }

            dialog.show(activity.supportFragmentManager, "")
            break
        }
    }

    /**
     * Builds a fresh list on each call from the layer's stored features, so results always reflect
     * the latest saves. The list is empty when there are no layers.
     */
    private fun getFeaturesInSelectedLayer(): ArrayList<Feature> {
        val features = ArrayList<Feature>()
        val selectedLayer: Layer = getSelectedLayer() ?: return features
        features.addAll(Layer.featuresOf(selectedLayer.getUuid()))
        return features
    }

    /**
     * Copies every stored layer into a new list. Callers search it by uuid or name and use
     * firstOrNull to fall back to the first layer.
     */
    private fun getLayers(): ArrayList<Layer> {
        val layers = ArrayList<Layer>()
        for (layer in Layer.getAll()) {
            layers.add(layer)
        }
        return layers
    }

    /**
     * Every map edit goes through pushUndoAction, so it is both carried out and undoable. An empty
     * snapId means the point is not snapped.
     */
    private fun addPointToFeature(pt: LatLng, snapId: String = "") {
        val feature: Feature = getSelectedFeature() ?: return
        pushUndoAction(AddPointToFeatureAction(feature.getUuid(), pt, snapId))
    }

    private fun addPointToLayer(pt: LatLng) {
        val selectedLayer = getSelectedLayer() ?: return
        pushUndoAction(AddPointToLayerAction(selectedLayer.getUuid(), pt))
    }

    /**
     * Resets the photo button, asks the file attribute manager for a photo tagged with the tapped
     * location, and drops back to NONE so the next tap does not start another photo.
     */
    private fun addPhotoPoint(pt: LatLng) {
        photoButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.roundcorner))
        activity.fileAttributeManager.takePhotoWithLocation(pt)
        setMode(DrawMode.NONE)
    }

    private fun insertPointAtFeature(pt: LatLng, snapId: String = "") {
        val feature: Feature = getSelectedFeature() ?: return
        pushUndoAction(InsertPointAction(feature.getUuid(), pt, snapId))
    }

    /**
     * In a point layer this toggles between NONE and ADD_POINT. In other layers it cycles NONE →
     * ADD_POINT → INSERT_POINT → NONE, and DELETE_POINT or ADD_PHOTO also moves to ADD_POINT.
     */
    private fun cycleAddPointMode() {
        if (isSelectedLayerPoint()) {
            if (this.mode == DrawMode.ADD_POINT) {
                setMode(DrawMode.NONE)
            } else {
                setMode(DrawMode.ADD_POINT)
            }
        } else {
            when (mode) {
                DrawMode.ADD_POINT -> setMode(DrawMode.INSERT_POINT)
                DrawMode.INSERT_POINT -> setMode(DrawMode.NONE)
                else -> setMode(DrawMode.ADD_POINT)
            }
        }
    }

    private fun toggleDeleteMode() {
        val shouldEnterDeleteMode = mode != DrawMode.DELETE_POINT
        setMode(if (shouldEnterDeleteMode) DrawMode.DELETE_POINT else DrawMode.NONE)
    }

    /**
     * Always returns false, so the map still handles the tap. Photo mode is checked before the
     * open-menu test, so a photo point can be placed with the menu closed. In a point layer both
     * ADD_POINT and INSERT_POINT add a new point feature.
     */
    fun onMapClick(pt: LatLng): Boolean {
        if (mode == DrawMode.ADD_PHOTO) {
            addPhotoPoint(pt)
            return false
        }
        if (!isDrawMenuOpen()) {
            return false
        }
        if (this.mode == DrawMode.ADD_POINT || this.mode == DrawMode.INSERT_POINT) {
            if (isSelectedLayerPoint()) {
                addPointToLayer(pt)
            } else {
                // Line and polygon edits need a target feature, and getSelectedFeature falls back
                // to the first feature of the layer, so this returns false only when the layer has
                // no features.
                if (getSelectedFeature() == null) {
                    return false
                }
                if (this.mode == DrawMode.ADD_POINT) {
                    addPointToFeature(pt, "")
                } else if (this.mode == DrawMode.INSERT_POINT) {
                    insertPointAtFeature(pt)
                }

            }
        }
        return false
    }

    /**
     * Returns false when the menu is closed so the map handles the tap, and true for any tag not
     * starting with FEATURE. In delete mode a point layer removes the whole feature, while other
     * layers remove one vertex. Add modes pass the tap to handleFeatureTag, and with no mode set
     * the tap selects the tapped feature.
     */
    fun onMarkerClick(marker: MarkerOverlay, drawingMode: Boolean, position: LatLng): Boolean {
        if (!isDrawMenuOpen()) {
            return false
        }

        val tag = marker.tag
        if (tag.startsWith("FEATURE")) {
            if (this.mode == DrawMode.DELETE_POINT) {
                if (getSelectedLayer()!!.getGeometryType() == GeometryType.POINT) {
                    return confirmDeletePointAt(position, tag)
                } else {
                    return confirmDeleteFeaturePoint(position, tag)
                }
            } else if (this.mode == DrawMode.ADD_POINT || this.mode == DrawMode.INSERT_POINT) {
                return handleFeatureTag(tag, position)
            } else {
                return selectFeatureByTag(tag)
            }
        }
        return true
    }

    // Marker tags look like FEATURE||layerId||featureId[||pointIndex||snapId]
    fun selectLayerAndFeatureFromTag(markerTag: String): Boolean {
        // Rejects the tap, in this order, when the tag is not FEATURE, the menu is closed, any
        // mode is active, the layer is unknown or the layer is not editable. For example
        // "FEATURE||L1||F9" selects layer L1 and then feature F9.
        val parts = markerTag.split("||")

        if (parts[0] != "FEATURE") {
            return false
        }

        if (!isDrawMenuOpen()) {
            return false
        }

        if (this.mode != DrawMode.NONE) {
            return false
        }


        if (parts[0] == "FEATURE") {
            val layer = Layer.findByUuid(parts[1]) ?: return false

            if (!layer.isEditable()) {
                return false
            }

            selectLayer(layer)

            // If the uuid is unknown, selectFeature gets null, stores an empty selection and hides
            // the add and delete buttons.
            val feature = Feature.findByUuid(parts[2])
            selectFeature(feature)
        } else {
            return false
        }

        return true
    }

    /**
     * Does nothing unless the current project's type is TubeWell. The sidebar receives the
     * selected layer and feature uuids, or empty strings when nothing is selected.
     */
    fun openTubeWellEditor() {
        val project = ProjectDb.getCurrent()
        if (project?.getWqType() != ProjectType.TubeWell) {
            return
        }
        val recordSidebarFragment = RecordSidebarFragment()
        recordSidebarFragment.setPrevLayerId(getSelectedLayer()?.getUuid() ?: "")
        recordSidebarFragment.setLineGroup(getSelectedFeature()?.getUuid() ?: "")
        activity.showSidebarFragment(recordSidebarFragment)
    }

    /**
     * An empty groupName lists all layers. The list keeps uuids next to display names, so the
     * chosen layer is found by uuid even when two layers share a name.
     */
    fun showLayerDialog(groupName: String) {
        val filteredContent = ArrayList<FilteredListItem>()

        val layers: Iterable<Layer> = if (groupName == "") {
            Layer.getAll()
        } else {
            Layer.getAll().filter {
                it.getGroupName() == groupName
            }
        }

        for (layer in layers) {
            filteredContent.add(FilteredListItem(layer.getUuid(), layer.getName()))
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Layer")

        builder.setItems(
            filteredContent
                .map { it.displayName }
                .toTypedArray()
        ) { _: DialogInterface, item: Int ->
            val layerUUID = filteredContent[item].uuid
            val selectedLayer = getLayers().first { it.getUuid() == layerUUID }
            selectLayer(selectedLayer)
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Puts a "[ALL]" entry first, which opens the full layer list. Any other pick narrows the list
     * to that group.
     */
    fun showGroupDialog(groups: ArrayList<String>) {
        val filteredContent = ArrayList<String>()
        filteredContent.add("[ALL]")
        for (group in groups) {
            filteredContent.add(group)
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Layer Group")

        builder.setItems(
            filteredContent
                .toTypedArray()
        ) { _: DialogInterface, item: Int ->
            val groupName = filteredContent[item]
            if (groupName == "[ALL]") {
                showLayerDialog("")
            } else {
                showLayerDialog(groupName)
            }
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Returns true when a dialog takes the place of the popup menu. For example, with 9 layers it
     * returns false and the popup is used; with 12 layers and no groups a flat dialog lists them
     * all.
     */
    fun showGroupPickerIfNeeded(): Boolean {
        if (Layer.count() < 10)
            return false

        val groups = Layer.getGroups()
        if (groups.size == 0)
            showLayerDialog("")
        else
            showGroupDialog(groups)

        return true
    }

    /**
     * Reads the feature uuid from the third tag part. It returns false only when the feature is
     * unknown; a feature in a read-only layer still consumes the tap but leaves the selection as
     * it was.
     */
    fun selectFeatureByTag(markerTag: String): Boolean {
        val parts = markerTag.split("||")
        val id = parts[2]
        val feature = Feature.findByUuid(id) ?: return false

        if (feature.getLayer().isEditable()) {
            selectLayer(feature.getLayer())
            selectFeature(feature)
        }
        return true
    }

    /**
     * Falls back to a popup of layer names when the group picker is not needed. The pick is
     * matched by name, so with duplicate names the first layer wins.
     */
    private fun showLayerMenu() {
        if (showGroupPickerIfNeeded()) {
            return
        }
        val popup = PopupMenu(activity, layerButton)
        for (layer in getLayers()) {
            popup.menu.add(layer.getName())
        }

        popup.setOnMenuItemClickListener { menuItem ->
            setMode(DrawMode.NONE)
            val layer = getLayers().first { it.getName() == menuItem.title.toString() }
            selectLayer(layer)
            true
        }
        popup.show()
    }

    /**
     * Flips the stored flag, which also recolors the button, then sets the label to match.
     */
    fun toggleSnap() {
        setSnapEnabled(!isSnapEnabled())

        if (isSnapEnabled()) {
            snapButton.labelText = "Snap On"
        } else {
            snapButton.labelText = "Snap Off"
        }
    }

    /**
     * Undoes only the most recent action. The button is hidden once the stack is empty, so a
     * visible button always has something to undo.
     */
    fun undoLastAction() {
        if (undoStack.size > 0) {
            if (Config.hapticFeedback)
                AppUtils.vibrate(
                    50
                )
            undoStack.pop().undo()

            if (undoStack.size == 0) {
                undoButton.visibility = View.GONE
            }
        }
    }

    /**
     * Closing with animation through the menu triggers its toggle listener.
     */
    fun resetDrawing() {
        undoStack.clear()
        undoButton.visibility = View.GONE
        drawMenu.close(true)
    }

    /**
     * False when there are no layers at all, so callers then treat the layer as a line or polygon
     * layer.
     */
    fun isSelectedLayerPoint(): Boolean {
        val selectedLayer = getSelectedLayer()
        return selectedLayer != null && selectedLayer.getGeometryType() == GeometryType.POINT
    }

    /**
     * Expects AppUtils.getMapLayer() to be non-null. It clears the highlight on every marker,
     * polyline and polygon, then invalidates the control so the map redraws.
     */
    fun clearFeatureHighlights() {
        for (marker in AppUtils.getMapLayer()!!.markers) {
            marker.highlighted = false
        }

        for (polyline in AppUtils.getMapLayer()!!.polylines) {
            polyline.highlighted = false
        }

        for (polygon in AppUtils.getMapLayer()!!.polygons) {
            polygon.highlighted = false
        }

        AppUtils.getMapLayer()?.cadControl?.invalidate()
    }

    /**
     * When the stored "DrawnItemID" is not in the selected layer, the first feature of that layer
     * is returned, but that fallback is not written back to preferences. As a side effect,
     * selectedCoordinates is refreshed to a copy of the returned feature's coordinates, or null.
     */
    fun getSelectedFeature(): Feature? {
        val selectedFeatureID = AppUtils.getDefaultPreferences().getString("DrawnItemID", "")
        var feature =
            getFeaturesInSelectedLayer().find { feature -> feature.getUuid() == selectedFeatureID }
        if (feature == null) {
            feature = getFeaturesInSelectedLayer().firstOrNull()
        }

        selectedCoordinates = if (feature != null) ArrayList(feature.getCoordinates()) else null
        return feature
    }

    /**
     * The preference holds the layer uuid written by selectLayer. When it is missing or stale the
     * first layer is used without being saved, and the result is null only when no layers exist.
     */
    fun getSelectedLayer(): Layer? {
        val drawLayerId = AppUtils.getDefaultPreferences().getString("DrawLayerName", "")
        var selectedLayer = getLayers().find { layer -> layer.getUuid() == drawLayerId }
        if (selectedLayer == null) {
            selectedLayer = getLayers().firstOrNull()
        }
        return selectedLayer
    }

    /**
     * Three cases. With snap off, the point goes at the tapped position with no snap id, as a new
     * point feature in a point layer. With snap on in a line or polygon layer, the tag must have
     * five parts and its last part becomes the snap id, e.g. "FEATURE||L||F||3||S" gives "S". With
     * snap on in a point layer, nothing is added but the tap is still consumed.
     */
    fun handleFeatureTag(markerTag: String, position: LatLng): Boolean {
        val parts = markerTag.split("||")

        if (!isSnapEnabled()) {
            if (isSelectedLayerPoint()) {
                addPointToLayer(position)
            } else if (this.mode == DrawMode.ADD_POINT) {
                addPointToFeature(position, "")
            } else if (this.mode == DrawMode.INSERT_POINT) {
                insertPointAtFeature(position)
            }
            return true
        } else if (!isSelectedLayerPoint()) {
            // With snap on, a tag that is not full length, e.g. "FEATURE||L||F" with three parts,
            // returns false so the tap is not consumed.
            if (getSelectedFeature() == null || parts.size != 5)
                return false

            if (this.mode == DrawMode.ADD_POINT) {
                addPointToFeature(position, parts[4])
            } else if (this.mode == DrawMode.INSERT_POINT) {
                insertPointAtFeature(position, parts[4])
            }
            return true
        }
        return true
    }

    /**
     * When no layers exist, offers to create one and closes the menu without animation. It still
     * sets the labels and button visibility afterwards.
     */
    private fun refreshLayerButtons() {
        snapButton.labelText = if (isSnapEnabled()) "Snap On" else "Snap Off"

        if (getLayers().size == 0) {
            val dialog = AlertDialog.Builder(activity)
            dialog.setIcon(R.drawable.ic_warning_black_36dp)
            dialog.setTitle(activity.getString(R.string.draw_feature))
            dialog.setMessage(activity.getString(R.string.drawn_feature_layer_not_found))
            dialog.setPositiveButton(
                activity.getString(R.string.yes)
            ) { dialogInterface: DialogInterface?, which: Int ->
                openLayerCreateDialog(dialogInterface, which)
            }
            dialog.setNegativeButton(activity.getString(R.string.no), null)
            dialog.show()
            drawMenu.close(false)
        }

        val selectedLayerName = getSelectedLayer()?.getName() ?: ""
        layerButton.setLabelText(selectedLayerName)

        if (isSelectedLayerPoint()) {
            itemButton.setVisibility(View.GONE)
        } else {
            itemButton.setVisibility(View.VISIBLE)
        }
        updateFeatureButtons()
    }

    /**
     * Matching is by substring, so any overlay whose tag contains the selected uuid anywhere is
     * highlighted and all others are cleared.
     */
    fun refreshHighlights() {
        if (getSelectedFeature() == null) {
            clearFeatureHighlights()
            return
        }

        val selectedFeatureId =
            getSelectedFeature()?.getUuid() ?: return

        for (marker in AppUtils.getMapLayer()!!.markers) {
            val tag = marker.tag
            marker.highlighted = tag.contains(selectedFeatureId)
        }

        for (polyline in AppUtils.getMapLayer()!!.polylines) {
            val tag = polyline.tag
            polyline.highlighted = tag.contains(selectedFeatureId)
        }

        for (polygon in AppUtils.getMapLayer()!!.polygons) {
            val tag = polygon.tag
            polygon.highlighted = tag.contains(selectedFeatureId)
        }

        AppUtils.getMapLayer()?.cadControl?.invalidate()
    }

    /**
     * The uuid, or an empty string, is saved before refreshHighlights, which reads the selection
     * back from preferences. In a point layer the item, add and delete buttons are left to the
     * layer logic.
     */
    fun selectFeature(value: Feature?) {
        selectedCoordinates = if (value != null) {
            ArrayList(value.getCoordinates())
        } else {
            null
        }
        AppUtils.getDefaultPreferences().edit().putString(
            "DrawnItemID", value?.getUuid() ?: ""
        ).apply()
        refreshHighlights()

        if (isSelectedLayerPoint()) {
            return;
        }

        itemButton.setLabelText(
            value?.getName() ?: activity.getString(R.string.no_features_found)
        )
        // The color follows the label text, so a feature whose own name equals the no-features
        // text would also show in red.
        if (itemButton.getLabelText() == activity.getString(R.string.no_features_found)) {
            itemButton.setLabelTextColor(Color.RED)
        } else {
            itemButton.setLabelTextColor(Color.WHITE)
        }
        addPointButton.setVisibility(if (value == null) View.GONE else View.VISIBLE)
        deletePointButton.setVisibility(if (value != null) View.VISIBLE else View.GONE)
    }

    /**
     * Shows the undo button, then runs the action and refreshes highlights so the changed geometry
     * gets the right highlight state.
     */
    fun pushUndoAction(action: UndoAction) {
        undoStack.push(action)
        undoButton.visibility = View.VISIBLE

        if (Config.hapticFeedback)
            AppUtils.vibrate(
                50
            )
        action.execute()
        refreshHighlights()
    }

    /**
     * The preference must be written first, because getFeaturesInSelectedLayer reads it back to
     * find the new layer's features. Switching layers always resets the mode and selects that
     * layer's first feature, or none.
     */
    fun selectLayer(value: Layer?) {
        AppUtils.getDefaultPreferences().edit().putString(
            "DrawLayerName", value?.getUuid() ?: ""
        ).apply()
        layerButton.setLabelText(value?.getName() ?: "")
        setMode(DrawMode.NONE)

        if (value != null && value.getGeometryType() == GeometryType.POINT) {
            itemButton.setVisibility(View.GONE)
        } else {
            itemButton.setVisibility(View.VISIBLE)
        }
        val firstFeature = getFeaturesInSelectedLayer().firstOrNull()
        this.selectFeature(firstFeature)
        updateFeatureButtons()
    }

    fun isDrawMenuOpen(): Boolean {
        return drawMenu.isOpened()
    }

    private fun openLayerCreateDialog(dialogInterface: DialogInterface?, which: Int) {
        val newLayerDialog = NewLayerDialog.newInstance(true, null)
        newLayerDialog.show(activity.supportFragmentManager, "")
    }

    /**
     * ADD_PHOTO only changes the photo button, so the other buttons keep their previous colors.
     * DELETE_POINT leaves the add button's label unchanged.
     */
    fun setMode(value: DrawMode) {
        mode = value

        when (mode) {
            DrawMode.NONE -> {
                deletePointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                addPointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                addPointButton.setLabelText(
                    if (isSelectedLayerPoint()) "Add Point" else "Add/Insert Point"
                )
                photoButton.setBackgroundResource(R.drawable.roundcorner)
            }

            DrawMode.ADD_POINT -> {
                deletePointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                addPointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active)
                photoButton.setBackgroundResource(R.drawable.roundcorner)
                addPointButton.setLabelText("Add Point")
            }

            DrawMode.INSERT_POINT -> {
                deletePointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                addPointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active_2)
                photoButton.setBackgroundResource(R.drawable.roundcorner)
                addPointButton.setLabelText("Insert Point")
            }

            DrawMode.DELETE_POINT -> {
                deletePointButton.colorNormal = Color.RED
                addPointButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
                photoButton.setBackgroundResource(R.drawable.roundcorner)
            }

            DrawMode.ADD_PHOTO -> {
                photoButton.setBackgroundColor(Color.GREEN)
            }
        }
    }

    /**
     * A tag from the selected layer gives the feature uuid directly. Otherwise the feature is
     * found by exact latitude and longitude equality of its first point, and the last match wins.
     * With no match it returns false and no dialog is shown.
     */
    fun confirmDeletePointAt(position: LatLng, markerTag: String): Boolean {
        val parts = markerTag.split("||")
        val layerUUID = parts[1]

        if (getSelectedLayer() == null) {
            return false
        }

        var featureUUID = ""
        if (getSelectedLayer()!!.getUuid() == layerUUID) {
            featureUUID = parts[2]
        } else {
            // Marker from another layer: match a feature whose first point sits at this position
            for (feature in getSelectedLayer()!!.getFeatures()) {
                val point = feature.getPoints().firstOrNull()
                if (point != null && point.getLatitude() == position.latitude && point.getLongitude() == position.longitude)
                    featureUUID = feature.getUuid()
            }
        }

        if (featureUUID == "")
            return false

        val dialog = ConfirmDialog.newInstance(
            R.string.delete_point,
            R.string.delete_point_msg, R.string.yes, R.string.no, true
        )

        // The feature store drops the feature's overlays before the delete action runs.
        dialog.setPositiveCondition {
            AppUtils.getMapLayer()?.featureStore?.onFeatureDeleted(featureUUID)
            pushUndoAction(DeleteFeatureAction(featureUUID))
            true
        }
        dialog.show(activity.supportFragmentManager, "")
        return true
    }

    /**
     * In a point layer both point buttons stay visible. In other layers an empty layer shows the
     * no-features label in red and hides them; otherwise the label shows the selected feature's
     * name.
     */
    private fun updateFeatureButtons() {
        if (this.isSelectedLayerPoint()) {
            this.addPointButton.setVisibility(View.VISIBLE)
            this.deletePointButton.setVisibility(View.VISIBLE)
        } else {
            if (getFeaturesInSelectedLayer().size == 0) {
                this.itemButton.setLabelText(activity.getString(R.string.no_features_found))
                this.itemButton.setLabelTextColor(Color.RED)
                this.addPointButton.setVisibility(View.GONE)
                this.deletePointButton.setVisibility(View.GONE)
            } else {
                this.itemButton.setLabelTextColor(Color.WHITE)
                this.itemButton.setLabelText(this.getSelectedFeature()!!.getName())
                this.addPointButton.setVisibility(View.VISIBLE)
                this.deletePointButton.setVisibility(View.VISIBLE)
            }
        }
    }


    /**
     * When the tag belongs to the selected feature, its fourth part is the vertex index, e.g.
     * "FEATURE||L||F||3||S" gives 3. Otherwise a vertex of the selected feature at exactly the
     * tapped position is used, with the last match winning. The value -1 means no vertex was
     * found.
     */
    fun confirmDeleteFeaturePoint(position: LatLng, markerTag: String): Boolean {
        if (getSelectedFeature() == null) {
            return false
        }

        val parts = markerTag.split("||")
        val featureUUID = parts[2]

        var pointIndex = -1

        if (getSelectedFeature()!!.getUuid() == featureUUID) {
            pointIndex = parts[3].toInt()
        } else {
            for (point in getSelectedFeature()!!.getPoints()) {
                if (point.getLatitude() == position.latitude && point.getLongitude() == position.longitude) {
                    pointIndex = point.getIndex()
                }
            }
        }

        if (pointIndex == -1)
            return false

        val dialog = ConfirmDialog.newInstance(
            R.string.delete_point,
            R.string.delete_point_msg, R.string.yes, R.string.no, true
        )

        // The selection and its points are read again when the user confirms. If no point has the
        // index by then, nothing is deleted but the dialog still closes.
        dialog.setPositiveCondition {
            val point = getSelectedFeature()!!.getPoints().firstOrNull { point ->
                point.getIndex() == pointIndex
            }
            if (point != null) {
                pushUndoAction(DeleteFeaturePointAction(getSelectedFeature()!!.getUuid(), point.getUuid()))
            }
            true
        }
        dialog.show(activity.supportFragmentManager, "")
        return true
    }

    /**
     * Entering photo mode shows a hint toast; calling it again returns to NONE.
     */
    fun togglePhotoMode() {
        if (this.mode != DrawMode.ADD_PHOTO) {
            Toast.makeText(activity, "Pick Photo Point on Map", Toast.LENGTH_SHORT).show()
            setMode(DrawMode.ADD_PHOTO)
        } else {
            setMode(DrawMode.NONE)
        }
    }

    /**
     * Snap counts as on until the user turns it off.
     */
    fun isSnapEnabled(): Boolean {
        return AppUtils.getDefaultPreferences()
            .getBoolean("Snap", true)
    }

    /**
     * Saves the flag and recolors the button; toggleSnap updates the label.
     */
    fun setSnapEnabled(value: Boolean) {
        AppUtils.getDefaultPreferences().edit().putBoolean("Snap", value).apply()

        if (value) {
            snapButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu_active)
        } else {
            snapButton.colorNormal = ContextCompat.getColor(activity, R.color.floating_menu)
        }
    }
}
