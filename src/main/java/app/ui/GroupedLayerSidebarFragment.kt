/*
 * Sidebar for a map screen where the user picks a basemap, toggles photos and tracks, shows or
 * hides feature layers by geometry type, and browses or adds layers. onViewCreated wires every
 * widget through getCachedView, reads the current state from the map layer held by AppUtils and
 * from the Layer store, then builds the list with refreshLayerList. The layer-source spinner
 * decides whether the list holds feature layers, narrowed by the group spinner, or external
 * layers. Most toggles and imports end by calling refreshLayerList again, so the list matches
 * saved state. Adding a layer goes from the popup menu to a dialog or file chooser, whose callback
 * saves a layer object and hands it to the map layer.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import dialogs.LayerSelectDialog
import dialogs.NewLayerDialog
import dialogs.TileLayerDialogFragment
import dialogs.WmsLayerDialog
import app.maplayer.MapLayer as ExternalLayer
import app.model.GeometryType
import app.model.Layer
import app.model.LayerItem
import app.vector.VectorLayer as GeojsonLayer
import app.geopackage.GeoPackageLayer
import app.layers.LayerListAdapter
import app.maptiles.BingMapProvider
import app.maptiles.GoogleMapProvider
import np.com.softwel.nwash_wq.R
import app.project.ProjectDb
import app.mbtiles.MbtilesLayer as RasterLayer
import shapefile.ShapefileLayer
import app.storage.AppUtils
import app.storage.StorageSetup
import app.storage.ViewIds
import app.storage.getGeojsonFolder
import app.storage.getGeopackageFolder
import app.storage.getMbtilesFolder
import app.storage.getShapefilesFolder
import app.storage.showToast
import unnamed.FileChooserDialog
import java.io.File

/**
 * Grouped layer sidebar.
 */
class GroupedLayerSidebarFragment :
    BaseMapFragment(),
    AdapterView.OnItemSelectedListener {

    /**
     * Replaced by a new instance on every refreshLayerList call. onAllLayersToggled and
     * onLayerItemClick read it, so both rely on onViewCreated having run refreshLayerList first.
     */
    private lateinit var layerListAdapter: LayerListAdapter
    /**
     * Holds the basemap display names. A spinner position turns into a type id through
     * basemapTypeForName, and a stored type id turns back into a position through
     * basemapNameForType.
     */
    private lateinit var backgroundMapAdapter: ArrayAdapter<String>
    /**
     * Joined to each external storage root to build extra search folders for the file choosers,
     * such as root + "/NwashWaterQuality/Maps/geojson/".
     */
    private val appFolderName = "NwashWaterQuality"
    /**
     * Cleared in onDestroyView so views from a destroyed hierarchy are never returned once the
     * view is recreated.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Returns the cached view if present. Otherwise it looks the id up under the fragment's root
     * view and caches the hit. When there is no root view or no match it returns null without
     * caching, so a later call tries again. Callers cast with as, so a null result throws there.
     */
    fun getCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        val root = view ?: return null
        val found = root.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated without attaching to container, since the fragment framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_grouped_layer_sidebar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every lookup here goes through getCachedView, which needs the root view that exists once
        // onViewCreated runs.
        val btnBack = getCachedView(ViewIds.btnBack) as ImageButton
        btnBack.setOnClickListener { onBackClick(it) }

        val btnMax = getCachedView(ViewIds.btnMaximize) as ImageButton
        btnMax.setOnClickListener { onMaximizeClick(it) }
        // Sets the icon to match the sidebar state at start; onMaximizeClick refreshes it after
        // each toggle.
        updateMaximizeIcon(btnMax)

        val btnAdd = getCachedView(ViewIds.btnAddLayer) as ImageButton
        btnAdd.setOnClickListener { onAddLayerButtonClick(it) }

        backgroundMapAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(R.array.google_map_layers_release))
        (getCachedView(ViewIds.spinnerBackgroundMap) as Spinner).adapter = backgroundMapAdapter
        // With no map layer the type falls back to -66. basemapNameForType maps -66 through its
        // else branch to the OpenStreetMap name, and that name is used to find the spinner
        // position.
        val currentType = AppUtils.getMapLayer()?.backgroundMapType ?: -66
        (getCachedView(ViewIds.spinnerBackgroundMap) as Spinner).setSelection(backgroundMapAdapter.getPosition(basemapNameForType(currentType)))
        (getCachedView(ViewIds.spinnerBackgroundMap) as Spinner).onItemSelectedListener = this

        (getCachedView(ViewIds.checkShowPhotos) as CheckBox).isChecked = AppUtils.getMapLayer()?.getShowPhotos() ?: true
        (getCachedView(ViewIds.checkShowTracks) as CheckBox).isChecked = AppUtils.getMapLayer()?.getShowTracks() ?: true

        (getCachedView(ViewIds.checkShowPhotos) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onShowPhotosToggled(button, isChecked) }
        (getCachedView(ViewIds.checkShowTracks) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onShowTracksToggled(button, isChecked) }

        // The three geometry checks share one rule. A checkbox is set checked when no layers of
        // that type exist or at least one of them is visible. It keeps its layout state only when
        // every such layer is hidden. For example, with two line layers and one visible the box is
        // checked; with both hidden it is left alone. The change listeners are attached only
        // afterwards, so setting isChecked here does not run the toggle handlers that save layers.
        val allLayers = Layer.getAll()
        val pointLayers = allLayers.filter { it.geometryType == GeometryType.POINT }
        val visiblePointLayers = pointLayers.filter { it.isVisible }

        if (pointLayers.size == 0 || visiblePointLayers.size > 0) {
            (getCachedView(ViewIds.checkPointLayers) as CheckBox).isChecked = true
        }

        val lineLayers = allLayers.filter { it.geometryType == GeometryType.LINE }
        val visibleLineLayers = lineLayers.filter { it.isVisible }

        if (lineLayers.size == 0 || visibleLineLayers.size > 0) {
            (getCachedView(ViewIds.checkLineLayers) as CheckBox).isChecked = true
        }

        val polygonLayers = allLayers.filter { it.geometryType == GeometryType.POLYGON }
        val visiblePolygonLayers = polygonLayers.filter { it.isVisible }

        if (polygonLayers.size == 0 || visiblePolygonLayers.size > 0) {
            (getCachedView(ViewIds.checkPolygonLayers) as CheckBox).isChecked = true
        }

        (getCachedView(ViewIds.checkPointLayers) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onPointLayersToggled(button, isChecked) }
        (getCachedView(ViewIds.checkLineLayers) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onLineLayersToggled(button, isChecked) }
        (getCachedView(ViewIds.checkPolygonLayers) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onPolygonLayersToggled(button, isChecked) }

        (getCachedView(ViewIds.spinnerLayerSource) as Spinner).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, arrayOf("Feature Layers", "External Layers"))
        (getCachedView(ViewIds.spinnerLayerSource) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position 0 is "Feature Layers" and shows the group filter, which also reloads the
            // groups and refreshes the list. Any other position hides the filter and refreshes
            // with external layers.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    showLayerGroupFilter()
                } else {
                    hideLayerGroupFilter()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                showLayerGroupFilter()
            }
        }
        (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Any group choice rebuilds the list, including the reset to position 0 that
            // showLayerGroupFilter performs.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshLayerListFromSidebar()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        (getCachedView(ViewIds.checkAllLayers) as CheckBox).setOnCheckedChangeListener { button, isChecked -> onAllLayersToggled(button, isChecked) }

        // Builds the first list. The spinner listeners also refresh when they fire, so the list
        // may be rebuilt more than once during startup.
        refreshLayerList()
    }

    /**
     * The fragment is the listener only for the basemap spinner; the other spinners use their own
     * listeners. The chosen name is mapped back to a type id and written to the map layer. Nothing
     * happens when there is no map layer.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent == getCachedView(ViewIds.spinnerBackgroundMap)) {
            val mapTypeString = (getCachedView(ViewIds.spinnerBackgroundMap) as Spinner).adapter.getItem(position) as String
            val mapType = basemapTypeForName(mapTypeString)
            AppUtils.getMapLayer()?.backgroundMapType = mapType
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so no stale View references outlive the view hierarchy.
        viewCache.clear()
    }

    private fun showLayerDialog(isDrawnLayer: Boolean) {
        // Passes this fragment to the dialog and opens it in drawn or non-drawn mode depending on
        // the flag.
        NewLayerDialog.create(isDrawnLayer, this).show(this.parentFragmentManager, "")
    }

    /**
     * Lists the app's GeoJSON folder first, then the same relative folder under each external
     * storage root. The chooser shows only geojson files and hands the typed name and the chosen
     * file to addGeojsonFile.
     */
    private fun addGeojsonLayer() {
        val geojsonPaths = StorageSetup.getExternalStoragePaths().map {
            File("$it/$appFolderName/Maps/geojson/")
        }.toMutableList()
        val folders = mutableListOf(getGeojsonFolder())
        folders.addAll(geojsonPaths)
        FileChooserDialog.newInstance(
            getString(R.string.add_layer_geojson_title), getString(R.string.add), getString(
                R.string.cancel
            ), folders, arrayListOf("geojson")
        ) { name, file ->
            addGeojsonFile(
                name,
                file
            )
        }.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Thin alias; the chooser callback receives whatever the import returns.
     */
    private fun addGeojsonFile(name: String, file: File): Boolean = importGeojsonFile(
        name,
        file
    )

    /**
     * A blank name shows a toast and returns false with nothing saved. Otherwise the layer is
     * stored with its canonical path, saved, handed to the measure handler and the list is
     * refreshed at once. Returns true even when there is no map layer to receive it.
     */
    private fun importGeojsonFile(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showToast(
                R.string.enter_layer_name
            )
            return false
        }
        // getCanonicalPath can throw IOException, which propagates out of the chooser callback.
        val path = file.canonicalPath
        val geojsonLayer = GeojsonLayer(
            null, name, path, true,
            9000
        )
        // Saved before being handed to the map, so the stored record exists even if there is no
        // map layer.
        geojsonLayer.save()
        AppUtils.getMapLayer()?.measureHandler?.addLayer(geojsonLayer)
        refreshLayerList()
        return true
    }

    /**
     * Same folder scheme as addGeojsonLayer, using the GeoPackage folder and the gpkg extension.
     */
    private fun addGeopackageLayer() {
        val geopackagePaths = StorageSetup.getExternalStoragePaths().map {
            File("$it/$appFolderName/Maps/GeoPackage/")
        }.toMutableList()
        val folders = mutableListOf(getGeopackageFolder())
        folders.addAll(geopackagePaths)
        FileChooserDialog.newInstance(
            getString(R.string.add_layer_geopackage_title), getString(R.string.add), getString(
                R.string.cancel
            ), folders, arrayListOf("gpkg")
        ) { name, file ->
            addGeopackageFile(
                name,
                file
            )
        }.show(requireActivity().supportFragmentManager, "")
    }

    private fun addGeopackageFile(name: String, file: File): Boolean = importGeopackageFile(
        name,
        file
    )

    /**
     * Same blank-name check and canonical path handling as importGeojsonFile.
     */
    private fun importGeopackageFile(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showToast(
                R.string.enter_layer_name
            )
            return false
        }
        val path = file.canonicalPath
        val geoPackageLayer = GeoPackageLayer(
            null, name, path, true,
            9000, ""
        )
        geoPackageLayer.save()
        // The list refresh and the LayerSelectDialog run in the map canvas's callback, not
        // immediately. This method returns true before they happen.
        AppUtils.getMapLayer()?.mapCanvas?.addLayer(geoPackageLayer, true) {
            // Runs only once the canvas has added the layer, so the dialog opens for a layer the
            // map already holds.
            refreshLayerListFromSidebar()
            LayerSelectDialog.newInstance(geoPackageLayer).show(this.parentFragmentManager, "")
        }
        return true
    }

    /**
     * Same folder scheme as addGeojsonLayer, using the mbtiles folder and extension.
     */
    private fun addMbtilesLayer() {
        val mbtilesPaths = StorageSetup.getExternalStoragePaths().map {
            File("$it/$appFolderName/Maps/mbtiles/")
        }.toMutableList()
        val folders = mutableListOf(getMbtilesFolder())
        folders.addAll(mbtilesPaths)
        FileChooserDialog.newInstance(
            getString(R.string.add_layer_mbtiles_title),
            getString(R.string.add),
            getString(R.string.cancel),
            folders,
            arrayListOf("mbtiles")
        ) { name, file -> addMbtilesFile(name, file) }.show(requireActivity().supportFragmentManager, "")
    }

    private fun addMbtilesFile(name: String, file: File): Boolean = importMbtilesFile(name, file)

    /**
     * Unlike the GeoPackage and shapefile imports, the raster layer is added through
     * addRasterLayer and the list is refreshed straight away rather than in a callback.
     */
    private fun importMbtilesFile(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showToast(R.string.enter_layer_name)
            return false
        }
        val path = file.canonicalPath
        val rasterLayer = RasterLayer(null, name, path, true, 9000)
        rasterLayer.save()
        AppUtils.getMapLayer()?.addRasterLayer(rasterLayer)
        refreshLayerList()
        return true
    }

    /**
     * Same folder scheme as addGeojsonLayer, using the shapefiles folder and the shp extension.
     */
    private fun addShapefileLayer() {
        val extraPaths = StorageSetup.getExternalStoragePaths().map { File("$it/$appFolderName/Maps/shapefiles/") }.toMutableList()
        val folders = mutableListOf(getShapefilesFolder())
        folders.addAll(extraPaths)
        FileChooserDialog.newInstance(
            getString(R.string.add_layer_shapefile_title), getString(R.string.add), getString(
                R.string.cancel
            ), folders, arrayListOf("shp")
        ) { name, file -> addShapefileFile(name, file) }.show(requireActivity().supportFragmentManager, "")
    }

    private fun addShapefileFile(name: String, file: File): Boolean = importShapefileFile(name, file)

    private fun importShapefileFile(name: String, file: File): Boolean {
        if (name.isBlank()) {
            showToast(R.string.enter_layer_name)
            return false
        }
        // The stored path drops ".shp", so "/maps/roads.shp" is saved as "/maps/roads".
        val path = file.canonicalPath.replace(".shp", "")
        val shapefileLayer = ShapefileLayer(null, name, path, true, 9000)
        shapefileLayer.save()
        // The list is refreshed only once the map canvas reports that the layer has been added.
        AppUtils.getMapLayer()?.mapCanvas?.addLayer(shapefileLayer, true) {
            refreshLayerListFromSidebar()
        }
        return true
    }

    private fun showWmsDialog() {
        // Passes this fragment to the dialog, which gets the parent fragment manager rather than
        // the activity's.
        WmsLayerDialog.newInstance(this).show(parentFragmentManager, "")
    }

    private fun showXyzTilesDialog() {
        // Opened in add mode with this fragment passed in, on the parent fragment manager.
        TileLayerDialogFragment.newAddInstance(this).show(parentFragmentManager, "")
    }

    /**
     * Maps a stored type id to its display name. 0 returns the literal "NONE". Any id not listed,
     * including -66, falls to the OpenStreetMap string.
     */
    private fun basemapNameForType(type: Int): String {
        if (type == 0) return "NONE"
        return when (type) {
            BingMapProvider.aerialId -> getString(R.string.bing_aerial)
            BingMapProvider.roadId -> getString(R.string.bing_road)

            GoogleMapProvider.mapId -> getString(R.string.google_maps)
            GoogleMapProvider.satelliteId -> getString(R.string.google_satellite)
            GoogleMapProvider.hybridId -> getString(R.string.google_hybrid)
            GoogleMapProvider.terrainId -> getString(R.string.google_terrain)

            else -> getString(R.string.openstreetmap)
        }
    }

    /**
     * Matches the name against localized strings, so a spinner entry resolves to a provider id
     * only if it equals one of them exactly. Any unmatched name yields -66, the same as
     * OpenStreetMap.
     */
    private fun basemapTypeForName(type: String): Int {
        return when (type) {
            getString(R.string.basemap_none) -> 0

            getString(R.string.bing_road) -> BingMapProvider.roadId
            getString(R.string.bing_aerial) -> BingMapProvider.aerialId

            getString(R.string.google_maps) -> GoogleMapProvider.mapId
            getString(R.string.google_satellite) -> GoogleMapProvider.satelliteId
            getString(R.string.google_hybrid) -> GoogleMapProvider.hybridId
            getString(R.string.google_terrain) -> GoogleMapProvider.terrainId

            // -66 selects OpenStreetMap
            getString(R.string.openstreetmap) -> -66

            else -> -66
        }
    }

    /**
     * Called from the group spinner listener and from the map canvas callbacks after imports.
     */
    private fun refreshLayerListFromSidebar() {
        refreshLayerList()
    }

    /**
     * Fills the list with the feature layers (all, or those of the selected type)
     * or with the external layers, and rebinds it.
     */
    private fun refreshLayerList() {
        // Position 0 of the source spinner is "Feature Layers"
        var showFeatureLayers = false
        if ((getCachedView(ViewIds.spinnerLayerSource) as Spinner).selectedItemPosition == 0) {
            showFeatureLayers = true
        }
        val layerList = ArrayList<LayerItem>()
        if (!showFeatureLayers) {
            // External layers are listed whole; the group filter does not apply to them.
            layerList.addAll(ExternalLayer.all)
        } else {

            var selectedGroup = (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).selectedItem?.toString()

            // "[ALL]" must match the first entry that showLayerGroupFilter puts into the group
            // spinner. A null or blank selection, as before that spinner has an adapter, also
            // lists every layer.
            if (selectedGroup.isNullOrBlank() || selectedGroup == "[ALL]") {
                layerList.addAll(Layer.getAll())
            } else {
                // Keeps only layers whose group equals the selected text exactly.
                layerList.addAll(Layer.getAll().filter { it.group == selectedGroup })
            }
        }

        // A new adapter on each call, so the selection recorded through setSelectedPosition stays
        // with the replaced adapter.
        layerListAdapter = LayerListAdapter(this, requireContext())
        layerListAdapter.setLayers(layerList)
        (getCachedView(ViewIds.listLayers) as ListView).adapter = layerListAdapter
        (getCachedView(ViewIds.listLayers) as ListView).setOnItemClickListener { view, itemView, position, itemId ->
            onLayerItemClick(
                view,
                itemView,
                position,
                itemId
            )
        }
        layerListAdapter.notifyDataSetChanged()
    }

    private fun onLayerItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Records the tapped row as selected, then redraws so the highlight moves.
        layerListAdapter.setSelectedPosition(position)
        layerListAdapter.notifyDataSetChanged()
    }

    private fun onBackClick(view: View?) {
        // Does nothing when no sidebar listener is set.
        sidebarListener?.onMinimize()
    }

    private fun onMaximizeClick(view: View?) {
        sidebarListener?.onMaximize()
        // Updated after the listener has acted, so the icon reflects the new state.
        val btnMaximize = getCachedView(ViewIds.btnMaximize) as ImageButton
        updateMaximizeIcon(btnMaximize)
    }

    /**
     * Walks every layer and changes only POINT layers whose visibility differs from the checkbox.
     * Each changed layer is saved and then pushed to the feature store by uuid; layers already in
     * that state are not saved again. The list is refreshed afterwards to show the new flags.
     */
    private fun onPointLayersToggled(button: CompoundButton?, isChecked: Boolean) {
        val allLayers = Layer.getAll()
        for (layer in allLayers) {
            if (layer.geometryType == GeometryType.POINT && layer.isVisible != isChecked) {
                layer.isVisible = isChecked
                layer.save()
                AppUtils.getMapLayer()?.featureStore?.setLayerVisibility(layer.uuid, isChecked)
            }
        }
        refreshLayerList()
    }

    /**
     * Same as onPointLayersToggled, for LINE layers.
     */
    private fun onLineLayersToggled(button: CompoundButton?, isChecked: Boolean) {
        val allLayers = Layer.getAll()
        for (layer in allLayers) {
            if (layer.geometryType == GeometryType.LINE && layer.isVisible != isChecked) {
                layer.isVisible = isChecked
                layer.save()
                AppUtils.getMapLayer()?.featureStore?.setLayerVisibility(layer.uuid, isChecked)
            }
        }
        refreshLayerList()
    }

    /**
     * Same as onPointLayersToggled, for POLYGON layers.
     */
    private fun onPolygonLayersToggled(button: CompoundButton?, isChecked: Boolean) {
        val allLayers = Layer.getAll()
        for (layer in allLayers) {
            if (layer.geometryType == GeometryType.POLYGON && layer.isVisible != isChecked) {
                layer.isVisible = isChecked
                layer.save()
                AppUtils.getMapLayer()?.featureStore?.setLayerVisibility(layer.uuid, isChecked)
            }
        }
        refreshLayerList()
    }

    /**
     * Unlike the per-type toggles, acts only on the layers now in the list, for example just the
     * selected group. Each changed item is handled by its kind. An item that is neither Layer nor
     * ExternalLayer has its flag changed in memory but is not saved.
     */
    private fun onAllLayersToggled(button: CompoundButton?, isChecked: Boolean) {
        val allLayers = layerListAdapter.getLayers()
        for (layer in allLayers) {
            if (layer.isVisible != isChecked) {
                layer.isVisible = isChecked
                if (layer is Layer) {
                    layer.save()
                    AppUtils.getMapLayer()?.featureStore?.setLayerVisibility(layer.uuid, isChecked)
                } else if (layer is ExternalLayer) {
                    layer.save()
                    // For external layers, visibility is also mirrored onto the map canvas's
                    // entry with the same layerId. If no such entry exists, only the saved layer
                    // and the map layer are updated.
                    val state = AppUtils.getMapLayer()?.mapCanvas?.layers?.firstOrNull { it.layerId == layer.layerId }
                    if (state != null) {
                        state.isVisible = isChecked
                    }
                    // Passes the updated layer to the map layer even when no canvas entry matched.
                    AppUtils.getMapLayer()?.updateLayer(layer)
                }
            }
        }
        refreshLayerList()
    }

    private fun onShowPhotosToggled(button: CompoundButton?, isChecked: Boolean) {
        // Does nothing when there is no map layer; the checkbox still shows the new state.
        AppUtils.getMapLayer()?.setShowPhotos(isChecked)
    }

    private fun onShowTracksToggled(button: CompoundButton?, isChecked: Boolean) {
        AppUtils.getMapLayer()?.setShowTracks(isChecked)
    }

    private fun onAddLayerButtonClick(view: View) {
        // Anchors the menu on the add button itself, whatever view was passed in.
        val btn = getCachedView(ViewIds.btnAddLayer) as ImageButton
        showAddLayerMenu(btn)
    }

    private fun showAddLayerMenu(anchor: View) {
        val popupMenu = PopupMenu(requireContext(), anchor)
        // A locked project database gets the read-only menu. A null database counts as unlocked
        // and gets the full menu.
        val db = ProjectDb.current
        if (db?.isLocked()==true){
            popupMenu.menuInflater.inflate(R.menu.add_layer_readonly_menu, popupMenu.menu)

        }else{
            popupMenu.menuInflater.inflate(R.menu.add_layer_menu, popupMenu.menu)

        }
        popupMenu.setOnMenuItemClickListener { item -> onAddLayerMenuItemClick(item) }
        popupMenu.show()
    }

    /**
     * Returns true for every item, so the click counts as handled even for ids not listed.
     */
    private fun onAddLayerMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_drawn_layer -> showLayerDialog(true)
            R.id.action_add_feature_layer -> showLayerDialog(false)
            R.id.action_add_geojson -> addGeojsonLayer()
            R.id.action_add_geopackage -> addGeopackageLayer()
            R.id.action_add_wms -> showWmsDialog()
            R.id.action_add_xyz_tiles -> showXyzTilesDialog()
            R.id.action_add_mbtile -> addMbtilesLayer()
            R.id.action_add_shapefile -> addShapefileLayer()
        }
        return true
    }


    /**
     * Used while external layers are shown, since the group filter and the all-layers checkbox
     * only concern feature layers.
     */
    fun hideLayerGroupFilter() {
        (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).visibility = View.GONE
        (getCachedView(ViewIds.checkAllLayers) as CheckBox).visibility = View.GONE
        (getCachedView(ViewIds.txtLayerGroup) as TextView).visibility = View.GONE
        refreshLayerList()
    }

    fun showLayerGroupFilter() {
        (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).visibility = View.VISIBLE
        (getCachedView(ViewIds.checkAllLayers) as CheckBox).visibility = View.VISIBLE
        (getCachedView(ViewIds.txtLayerGroup) as TextView).visibility = View.VISIBLE
        // "[ALL]" comes first so position 0 means no filter in refreshLayerList. Groups are
        // reloaded on each call so newly added groups appear.
        var layerTypes = arrayListOf("[ALL]")
        layerTypes.addAll(Layer.getGroups())
        (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, layerTypes)
        (getCachedView(ViewIds.spinnerLayerGroup) as Spinner).setSelection(0)
        refreshLayerList()
    }

    /**
     * Only request 10000 with a cancelled result shows the toast and refreshes; every other result
     * only reaches the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10000 && resultCode == Activity.RESULT_CANCELED) {
            showToast("Layer Added")
            refreshLayerList()
        }

    }
}
