/*
 * Connects the map view to the app's data and GPS feed. It keeps overlay lists of markers,
 * polylines and polygons, a registry of tile overlay layers, and the camera state, which is saved
 * to and restored from default preferences. Tap, long-press, drag and bounds callbacks from the
 * view go through tag parsing. Tags are "||"-separated strings such as
 * FEATURE||layerId||uuid||seq, PHOTO||uuid or VL||..., and the parsed tag decides which info
 * fragment or picker dialog opens. NMEA position and receiver connection events are moved onto the
 * UI thread before they update the own-location marker or the GPS drawer items.
 */
package app.map

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import antenna.ConnectionListener
import antenna.FixType
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.geo.BoundingBox
import app.geo.LatLng
import app.geo.UtmPoint
import app.geo.projection.UtmProjection
import app.geopackage.GeoPackageLayer
import app.maplayer.MapLayer
import app.layers.TileLayer
import app.maptiles.BingMapProvider
import app.maptiles.BingMapType
import app.maptiles.GoogleMapProvider
import app.maptiles.GoogleMapType
import app.maptiles.OsmProvider
import app.mbtiles.MbtilesLayer
import app.model.Feature
import app.model.FeaturePoint
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter
import app.model.Symbol
import app.photo.Photo
import app.project.ProjectDb
import app.raster.RasterTileLayer
import app.storage.AppUtils
import app.storage.DensityUtil
import app.storage.ViewIds
import app.ui.PhotoViewFragment
import app.ui.PointInfoFragment
import app.ui.ShapeFilePropertiesFragment
import app.ui.TrackInfoFragment
import app.undo.MoveMarkerAction
import app.vector.VectorLayer
import app.wms.WmsLayer
import com.google.android.material.navigation.NavigationView
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.cad.ViewControl
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import np.com.softwel.nwash_wq.map.mapscaleview.MapScaleView
import np.com.softwel.nwash_wq.tracking.TrackRecorderService

/**
 * Holds map resources: active layer registries, providers, and overlay lists.
 */
class MapController(
    activity: MapsActivity,
    val cadControl: ViewControl,
    private val scaleView: MapScaleView,
    private val attributionLabel: TextView,
) : ViewControl.MapListener,
    LocationListener,
    ConnectionListener {

    companion object {
        /**
         * Fits the camera to a fixed latitude/longitude box and is used as the fallback whenever
         * no content bounds exist. The display size it reads does not affect the box.
         */
        fun zoomToNepal(activity: MapsActivity, map: ViewControl) {
            Log.e("ZOOM", "Zooming to Nepal")
            val display = activity.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            map.latLngBounds = BoundingBox(
                LatLng(26.0, 80.0),
                LatLng(30.666666666666668, 88.33333333333333),
            )
        }

        private fun restoreCameraOnUi(controller: MapController) {
            // The activity is held weakly, so nothing happens if it has already been collected.
            controller.activityRef.get()?.runOnUiThread { restoreCamera(controller) }
        }

        /**
         * Reads the camera saved by saveCamera and sets the background map type through its
         * setter, which also toggles the attribution label. NaN defaults mean nothing was ever
         * saved. Any exception, such as a key stored under another type, also falls back to
         * fitting content.
         */
        private fun restoreCamera(controller: MapController) {
            try {
                val zoom: Float = AppUtils.defaultPreferences.getFloat("zoom", Float.NaN)
                val lat: Float = AppUtils.defaultPreferences.getFloat("lat", Float.NaN)
                val lon: Float = AppUtils.defaultPreferences.getFloat("lon", Float.NaN)
                controller.backgroundMapType =
                    AppUtils.defaultPreferences.getInt("BackgroundMapType", BingMapProvider.defaultMapType())
                if (lat.isNaN() || lon.isNaN() || zoom.isNaN()) {
                    controller.fitToContentOrNepal()
                } else if (abs(lat) < 0.01 && abs(lon) < 0.01) {
                    controller.fitToContentOrNepal()
                } else {
                    controller.moveCamera(LatLng(lat.toDouble(), lon.toDouble()), zoom)
                    Log.e("ZOOM", "Loading camera $lat,$lon,$zoom")
                }
                // Every path that finishes without an exception leaves the controller in DRAWING
                // mode.
                controller.setDrawMode(DrawMode.DRAWING)
            } catch (e: Exception) {
                e.printStackTrace()
                controller.fitToContentOrNepal()
            }
        }

        /**
         * Handles a row picked in the cluster dialog. The index `which` is valid for both tags and
         * objects because onClusterTapped appends to them in lockstep. The first tag segment
         * chooses the fragment, and unknown kinds do nothing.
         */
        private fun onTagChosen(
            tags: ArrayList<String>,
            controller: MapController,
            objects: ArrayList<MapEntity>,
            dialog: DialogInterface,
            which: Int,
        ) {
            val parts: List<String> = tags[which].split("||")
            when (parts[0]) {
                "FEATURE" -> {
                    // With the draw menu open, a feature row selects the feature's layer (segment
                    // 1) instead of opening its info page.
                    if (AppUtils.mapView?.isDrawMenuOpen() == true) {
                        AppUtils.mapView?.selectLayer(Layer.findById(parts[1]))
                    } else {
                        controller.activityRef.get()?.showFragment(
                            PointInfoFragment.newInstance(tags[which]),
                        )
                    }
                }
                "PHOTO" ->
                    controller.activityRef.get()?.showFragment(
                        PhotoViewFragment.newInstance(tags[which]),
                    )
                "VL" ->
                    controller.activityRef.get()?.showFragment(
                        ShapeFilePropertiesFragment.newInstance(
                            tags[which],
                            (objects[which] as? MarkerOverlay)?.position,
                        ),
                    )
            }
        }

        /**
         * Handles a row picked in the shared-point dialog from handleMarkerTap. Each row's tag
         * opens that feature's point info.
         */
        private fun onMarkerInfoChosen(
            markerInfos: ArrayList<String>,
            controller: MapController,
            dialog: DialogInterface,
            which: Int,
        ) {
            controller.activityRef.get()?.showFragment(
                PointInfoFragment.newInstance(markerInfos[which]),
            )
        }

        /**
         * The NTRIP item is shown only when the connected receiver model is NTRIP-capable, and the
         * SSAGE item only when the model's name is exactly "SSAGE". With no receiver, both are
         * hidden.
         */
        private fun updateGpsMenu(controller: MapController) {
            val connectionType = GnssConnectionService.gnssReceiver?.model
            val ntripVisible = connectionType?.ntripCapable ?: false
            val ssageVisible = connectionType?.name == "SSAGE"
            val activity = controller.activityRef.get()
            activity?.findViewById<NavigationView>(ViewIds.navView)?.menu?.findItem(R.id.nav_gps_ntrip)?.isVisible = ntripVisible
            activity?.findViewById<NavigationView>(ViewIds.navView)?.menu?.findItem(R.id.nav_gps_ssage)?.isVisible = ssageVisible
        }

        private fun hideGpsMenuItems(controller: MapController) {
            val activity = controller.activityRef.get()
            activity?.findViewById<NavigationView>(ViewIds.navView)?.menu?.findItem(R.id.nav_gps_ntrip)?.isVisible = false
            activity?.findViewById<NavigationView>(ViewIds.navView)?.menu?.findItem(R.id.nav_gps_ssage)?.isVisible = false
        }
    }

    /**
     * Weak, so the controller does not keep a finished activity alive. Callers must handle get()
     * returning null, and the !! uses below require a live activity.
     */
    val activityRef: WeakReference<MapsActivity> = WeakReference(activity)
    val featureStore: FeatureStore = FeatureStore(this)
    val trackLayer: TrackLayer = TrackLayer(this)
    val mapCanvas: MapCanvas = MapCanvas(this)
    val measureHandler: MeasureHandler = MeasureHandler(this)

    /**
     * Written by setDrawMode. restoreCamera sets it back to DRAWING.
     */
    private var drawMode: DrawMode = DrawMode.DRAWING

    val bingAerialProvider: BingMapProvider = BingMapProvider(BingMapType.AERIAL)
    val bingRoadProvider: BingMapProvider = BingMapProvider(BingMapType.ROAD)
    val googleMapProvider: GoogleMapProvider = GoogleMapProvider(GoogleMapType.MAP)
    val googleSatelliteProvider: GoogleMapProvider = GoogleMapProvider(GoogleMapType.SATELLITE)
    val googleHybridProvider: GoogleMapProvider = GoogleMapProvider(GoogleMapType.HYBRID)
    val googleTerrainProvider: GoogleMapProvider = GoogleMapProvider(GoogleMapType.TERRAIN)
    val osmProvider: OsmProvider = OsmProvider()

    /**
     * Markers, polylines and polygons are cleared by reloadAll and in init. The saved* lists are
     * cleared only by clearAllLayers. computeBounds reads all six lists.
     */
    val markers = ArrayList<MarkerOverlay>()
    val polylines = ArrayList<PolylineOverlay>()
    val polygons = ArrayList<PolygonOverlay>()
    val savedMarkers = ArrayList<MarkerOverlay>()
    val savedPolylines = ArrayList<PolylineOverlay>()
    val savedPolygons = ArrayList<PolygonOverlay>()

    fun restoreCameraDelayed() {
        // Handler() binds to the calling thread's looper. After 50 ms the restore is posted again
        // to the activity's UI thread.
        Handler().postDelayed({ restoreCameraOnUi(this) }, 50)
    }

    fun setDrawMode(value: DrawMode) {
        drawMode = value
    }

    fun registerListeners() {
        // Removes any MapController already registered on either source before adding this one.
        // Only the newest controller receives events, and calling this twice does not
        // double-register.
        GnssConnectionService.listeners.removeAll { it is MapController }
        NmeaParser.listenerList.removeAll { it is MapController }
        GnssConnectionService.addListener(this)
        NmeaParser.addListener(this)
    }

    /**
     * Consumes the tap exactly when handleMarkerTap does. The view is redrawn either way.
     */
    fun onMarkerClick(marker: MarkerOverlay): Boolean {
        val consumed = handleMarkerTap(marker)
        cadControl.invalidate()
        return consumed
    }

    /**
     * Polygon and polyline taps always report not consumed, even when they open a fragment.
     */
    fun onPolygonClick(polygon: PolygonOverlay): Boolean {
        handlePolygonTap(polygon)
        cadControl.invalidate()
        return false
    }

    fun onPolylineClick(polyline: PolylineOverlay): Boolean {
        handlePolylineTap(polyline)
        cadControl.invalidate()
        return false
    }

    /**
     * Drops any existing registration for the given layer according to its type. Tile-type layers
     * leave overlayLayers, vector layers leave the measure handler, and raster-tile and GeoPackage
     * layers leave the canvas.
     */
    fun onLayerAdded(layer: MapLayer) {
        when (layer) {
            is MbtilesLayer -> removeOverlay(layer)
            is WmsLayer -> removeOverlay(layer)
            is TileLayer -> removeOverlay(layer)
            is VectorLayer -> measureHandler.removeLayer(layer.id)
            is RasterTileLayer -> mapCanvas.removeLayer(layer.id)
            is GeoPackageLayer -> mapCanvas.removeLayer(layer.id)
        }
    }

    fun removePhotoMarkers(item: Photo) {
        // Matches only the marker of this exact photo UUID, so other photo markers stay.
        val uuidTag: String = "PHOTO||" + item.UUID
        val toRemove: List<MarkerOverlay> = markers.filter { it.tag.startsWith("PHOTO") && it.tag == uuidTag }
        markers.removeAll(toRemove)
        cadControl.invalidate()
    }

    /**
     * Registry of tile overlays keyed by layer id. The add*Layer methods remove before adding, so
     * each id appears at most once.
     */
    val overlayLayers = ArrayList<MapLayerEntry>()

    fun removeOverlay(layer: MapLayer) {
        val existing = overlayLayers.find { it.id == layer.id }
        if (existing != null) overlayLayers.remove(existing)
    }

    /**
     * Latitude and longitude are narrowed to Float to match the getFloat reads in restoreCamera.
     * The background map type is saved with them.
     */
    fun saveCamera() {
        val zoom: Float = cadControl.mapZoomLevelF
        val lat: Double = cadControl.cameraTarget.lat
        val lon: Double = cadControl.cameraTarget.lon
        val editor = AppUtils.defaultPreferences.edit()
        editor.putFloat("zoom", zoom)
        editor.putFloat("lat", lat.toFloat())
        editor.putFloat("lon", lon.toFloat())
        editor.putInt("BackgroundMapType", backgroundMapType)
        editor.apply()
        Log.e("ZOOM", "Saving camera $lat,$lon,$zoom")
    }

    /**
     * Rebuilds the transient overlays, but only when a project is open and the activity is not
     * finishing. Clearing the markers also removes the own-location marker until the next fix
     * arrives. Photo markers are added only when the ShowPhotos preference is on.
     */
    fun reloadAll() {
        if (ProjectDb.current == null) return
        if (activityRef.get()?.isFinishing == true) return
        clearTransientLists()
        for (m in MediaCounter.all()) {
            trackLayer.addTrack(m)
        }
        featureStore.clear()
        for (item in if (getShowPhotos()) Photo.queries.loadAll() else emptyList()) {
            addPhotoMarker(item)
        }
    }

    /**
     * Tile-type layers must already be in overlayLayers, because first() throws
     * NoSuchElementException otherwise. Vector and canvas layers are updated or refreshed by their
     * own handlers.
     */
    fun updateLayer(lyr: MapLayer) {
        when (lyr) {
            is MbtilesLayer -> {
                val existing = overlayLayers.first { it.id == lyr.id }
                existing.setOpacity(lyr.opacity)
                existing.setVisible(lyr.visible)
            }
            is WmsLayer -> {
                val existing = overlayLayers.first { it.id == lyr.id }
                existing.setOpacity(lyr.opacity)
                existing.setVisible(lyr.visible)
            }
            is TileLayer -> {
                val existing = overlayLayers.first { it.id == lyr.id }
                existing.setOpacity(lyr.opacity)
                existing.setVisible(lyr.visible)
            }
            is VectorLayer -> measureHandler.update(lyr)
            is RasterTileLayer -> mapCanvas.refresh()
            is GeoPackageLayer -> mapCanvas.refresh()
        }
    }

    /**
     * Cancels any running canvas task before the lists are cleared, so it cannot draw into the
     * cleared state. The overlay registry is then rebuilt from every stored MBTiles, WMS and XYZ
     * layer. Finally the measure and canvas layers are cleared and redrawn.
     */
    fun clearAllLayers() {
        if (activityRef.get()?.isFinishing == true) return
        MapCanvas.runningTask()?.cancel(true)
        overlayLayers.clear()
        clearSavedLists()
        for (lyr in MbtilesLayer.all()) {
            addRasterLayer(lyr)
        }
        for (lyr in WmsLayer.all()) {
            addWmsLayer(lyr)
        }
        for (lyr in TileLayer.all()) {
            addXyzLayer(lyr)
        }
        measureHandler.clear()
        mapCanvas.clear()
        mapCanvas.refresh()
    }

    fun zoomIn() {
        cadControl.zoomIn()
    }

    fun zoomOut() {
        cadControl.zoomOut()
    }

    /** The zoom-to-extent button and drawer item: all content, or Nepal. */
    fun zoomToExtent() = fitToContentOrNepal()

    /**
     * An invalid box falls back to content-or-default fitting, which can return here only with a
     * box computeBounds has already checked as valid.
     */
    fun fitBounds(bounds: BoundingBox) {
        if (!bounds.isValid) {
            fitToContentOrNepal()
        } else {
            cadControl.latLngBounds = bounds
        }
    }

    /**
     * computeBounds returns null when nothing contributes a valid box. In that case the fixed
     * default box is used, which needs a live activity.
     */
    fun fitToContentOrNepal() {
        val bounds: BoundingBox? = computeBounds()
        if (bounds == null) {
            zoomToNepal(activityRef.get()!!, cadControl)
        } else {
            fitBounds(bounds)
        }
    }

    /**
     * These listener callbacks are left empty. Position and connection changes reach the map
     * through onPointChanged, onConnect and onDisconnect.
     */
    override fun onFileReceived(mode: String, interval: Long) {
    }

    override fun onReset() {
    }

    override fun onData(data: ByteArray) {
    }

    override fun onError(ex: Exception) {
    }

    /**
     * Each position the NMEA parser reports moves the own-location marker ("MY_LOCATION"). The
     * parser may call from its reading thread, so the marker is moved on the UI thread.
     */
    override fun onPointChanged(point: GeoPoint) {
        if (point.fixType == FixType.Invalid) return
        activityRef.get()?.runOnUiThread { showMyLocation(LatLng(point.latitude, point.longitude)) }
    }

    private fun showMyLocation(position: LatLng) {
        // Removing the previous own-location marker first keeps at most one such marker in the
        // list.
        markers.removeAll { it.tag == "MY_LOCATION" }
        // Anchor 0.5, 0.5 centres the dot on the position.
        val options = MarkerOptions().setPosition(position).setIcon(Symbol.BitmapSymbol(0.5f, 0.5f, myLocationIcon))
        markers.add(MarkerOverlay(options, "MY_LOCATION"))
        cadControl.invalidate()
    }

    /** A blue dot with a white rim. */
    private val myLocationIcon: Bitmap by lazy {
        val size = DensityUtil.dpToPx(18)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.rgb(33, 150, 243)
        // The inner circle's radius is 3 dp less than the outer one, which leaves a 3 dp white
        // rim. For example, if 18 dp is 36 px and 3 dp is 6 px, the radii are 18 px and 12 px.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - DensityUtil.dpToPx(3), paint)
        bmp
    }

    /**
     * The UTM point is converted to latitude/longitude for the map view and projection. The result
     * is false when there is no map view or it did not handle the click.
     */
    override fun onMapLongPress(point: UtmPoint): Boolean {
        val latLng: LatLng = UtmProjection.toLatLng(point)
        val handled = AppUtils.mapView?.onMapClick(latLng)
        AppUtils.mapProjection?.updatePosition(latLng)
        cadControl.invalidate()
        return handled == true
    }

    /**
     * Called after a drag ends. moveMarker decides whether an undo step is recorded.
     */
    override fun onMarkerMoved(marker: MarkerOverlay) {
        moveMarker(marker)
        cadControl.invalidate()
    }

    override fun onBoundsChanged() {
        // The scale bar depends on both the zoom and the latitude of the camera target.
        mapCanvas.updateBounds(cadControl.latLngBounds)
        scaleView.update(cadControl.mapZoomLevelF, cadControl.cameraTarget.lat)
    }

    override fun onConnect() {
        activityRef.get()?.runOnUiThread { updateGpsMenu(this) }
    }

    override fun onDisconnect() {
        activityRef.get()?.runOnUiThread { hideGpsMenuItems(this) }
    }

    /**
     * Resolves a tap on one or more overlapping entities. A single entity goes straight to its own
     * click handler, and the map view gets the first chance at a marker while the draw menu is
     * open. Several entities open a picker whose labels, objects and tags lists are filled in
     * parallel, so a row index maps to the same entry in each. Example: a FEATURE marker whose
     * point is shared by one other feature, plus a PHOTO marker, gives three rows at indices 0 to
     * 2.
     */
    override fun onClusterTapped(entities: ArrayList<MapEntity>, position: UtmPoint): Boolean {
        if (entities.size == 1) {
            val marker = entities[0]
            if (marker is MarkerOverlay) {
                if (AppUtils.mapView != null && AppUtils.mapView?.isDrawMenuOpen() == true) {
                    val latLng: LatLng = UtmProjection.toLatLng(position)
                    val handledByMapView = AppUtils.mapView!!
                        .onMarkerClick(marker, true, latLng)
                    if (handledByMapView) return true
                }
                return onMarkerClick(marker)
            }
            if (marker is PolylineOverlay) return onPolylineClick(marker)
            if (marker is PolygonOverlay) return onPolygonClick(marker)
            return false
        }
        val tags = ArrayList<String>()
        val labels = ArrayList<String>()
        val objects = ArrayList<MapEntity>()
        // Tags whose first segment is not FEATURE, VL or PHOTO add no row. Features that no longer
        // exist are skipped.
        mainLoop@ for (entity in entities) {
            val tagParts: List<String> = entity.tag.split("||")
            if (tagParts[0] == "FEATURE") {
                val id: String = tagParts[2]
                // The fourth segment is the point's seq; a missing or non-numeric one defaults to 0.
                val index: Int = tagParts.getOrNull(3)?.toIntOrNull() ?: 0
                val feature: Feature = Feature.findById(id) ?: continue
                labels.add(feature.name)
                objects.add(entity)
                tags.add(entity.tag)
                if (entity is MarkerOverlay) {
                    // Every other feature sharing this point's key gets its own row, tagged with
                    // that feature's layer, id and point seq.
                    val fp: FeaturePoint = feature.points.first { it.seq == index }
                    for (shared in FeaturePoint.featuresAt(fp.key)) {
                        labels.add(shared.first.name)
                        // keeps objects aligned with tags for the chosen index
                        objects.add(entity)
                        tags.add("FEATURE||${shared.first.layerId}||${shared.first.uuid}||${shared.second}")
                    }
                }
            } else if (tagParts[0] == "VL") {
                // The row is labelled from the first vector layer whose name equals the tag's
                // second segment. If none matches, the exception below ends the tap.
                for (vl in mapCanvas.vectorLayers) {
                    if (vl.name == tagParts[1]) {
                        val label = if (tagParts[1] != "") {
                            "${vl.name} (${tagParts[1]}) ${tagParts[2]}"
                        } else {
                            "${vl.name} ${tagParts[2]}"
                        }
                        labels.add(label)
                        objects.add(entity)
                        tags.add(entity.tag)
                        continue@mainLoop
                    }
                }
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            } else if (tagParts[0] == "PHOTO") {
                labels.add("Photo")
                objects.add(entity)
                tags.add(entity.tag)
            }
        }
        // Always reports the tap as consumed once the dialog is shown, even when the dialog has no
        // rows.
        val builder = AlertDialog.Builder(activityRef.get()!!)
        builder.setItems(labels.toTypedArray()) { dialog, which ->
            onTagChosen(tags, this, objects, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
        return true
    }

    /**
     * Checks in order: the own-location marker, the map view's handler, then tag kinds FEATURE,
     * PHOTO and VL. Only an unknown tag kind returns false. A FEATURE tag whose feature cannot be
     * found is still consumed, but nothing opens.
     */
    fun handleMarkerTap(marker: MarkerOverlay): Boolean {
        if (marker.tag == "MY_LOCATION") return true
        if (AppUtils.mapView?.onMarkerClick(marker, false, marker.position) == true) return true
        if (marker.tag.startsWith("FEATURE")) {
            val parts: List<String> = marker.tag.split("||")
            val feature: Feature = Feature.findById(parts[2]) ?: return true
            // Point features use their only point. For other geometries the fourth tag segment
            // must be a numeric seq, or toInt() throws.
            val fp: FeaturePoint = if (feature.geometryType == GeometryType.POINT) {
                feature.points.first()
            } else {
                feature.points.first { it.seq == parts[3].toInt() }
            }
            val otherFeatures: List<Pair<Feature, Int>> = FeaturePoint.featuresAt(fp.key)
            // With no other features on this point's key, the info page opens directly. Otherwise
            // a picker lists this feature first, followed by each sharing feature with a tag built
            // in the same FEATURE||layer||uuid||seq form.
            if (otherFeatures.isEmpty()) {
                activityRef.get()?.showFragment(
                    PointInfoFragment.newInstance(marker.tag),
                )
            } else {
                val items = ArrayList<String>(listOf(feature.name))
                val tags = ArrayList<String>(listOf(marker.tag))
                items.addAll(otherFeatures.map { it.first.name })
                tags.addAll(otherFeatures.map { "FEATURE||${it.first.layerId}||${it.first.uuid}||${it.second}" })
                val builder = AlertDialog.Builder(activityRef.get()!!)
                builder.setItems(items.toTypedArray()) { dialog, which ->
                    onMarkerInfoChosen(tags, this, dialog, which)
                }
                val dialog = builder.create()
                dialog.show()
            }
            return true
        }
        if (marker.tag.startsWith("PHOTO")) {
            activityRef.get()?.showFragment(
                PhotoViewFragment.newInstance(marker.tag),
            )
            return true
        }
        if (marker.tag.startsWith("VL")) {
            activityRef.get()?.showFragment(
                ShapeFilePropertiesFragment.newInstance(marker.tag, marker.position),
            )
            return true
        }
        return false
    }

    fun addRasterLayer(mbt: MbtilesLayer) {
        removeOverlay(mbt)
        overlayLayers.add(MapLayerEntry(mbt.id, mbt.name, mbt.opacity, mbt.visible, mbt.provider))
    }

    /**
     * Measurement markers record no undo step. They only reset an active measurement. Every other
     * marker pushes a MoveMarkerAction before any toast.
     */
    fun moveMarker(marker: MarkerOverlay) {
        val parts: List<String> = marker.tag.split("||")
        if (parts[0] == "MEAS") {
            if (AppUtils.mapProjection?.measureMode != MeasureMode.NONE) {
                AppUtils.mapProjection?.clearMeasure()
            }
            return
        }
        AppUtils.mapView?.pushUndoAction(MoveMarkerAction(marker))
        if (parts[0] == "FEATURE") {
            Toast.makeText(activityRef.get()!!, "Point moved!", Toast.LENGTH_SHORT).show()
        }
        if (parts[0] == "PHOTO") {
            Toast.makeText(activityRef.get()!!, "Photo point moved!", Toast.LENGTH_SHORT).show()
        }
    }

    fun addPhotoMarker(item: Photo) {
        // Removing first makes repeated calls for the same photo replace its marker instead of
        // duplicating it.
        removePhotoMarkers(item)
        val options = MarkerOptions()
        options.setPosition(item.latLng)
        // Only photos with fixQuality 0 get the drawn icon and can be dragged. Photos with any
        // other fix quality stay fixed.
        if (item.fixQuality == 0) {
            options.setIcon(Symbol.BitmapSymbol(0.5f, 0.5f, Photo.photoDrawn))
            options.setDraggable(true)
        } else {
            options.setIcon(Symbol.BitmapSymbol(0.5f, 0.5f, Photo.photo))
        }
        markers.add(MarkerOverlay(options, "PHOTO||" + item.UUID))
        cadControl.invalidate()
    }

    fun centerOnGps(): Boolean {
        // Zooms in to at least level 17 but never zooms out. For example, level 12 becomes 17, and
        // level 19 stays 19.
        val zoom: Float = max(cadControl.mapZoomLevelF, 17f)
        if (NmeaParser.fixType == FixType.Invalid) return false
        // A position within 0.0001 degrees of 0,0 counts as having no fix, and the method returns
        // false without moving.
        if (abs(NmeaParser.latitude) < 0.0001 && abs(NmeaParser.longitude) < 0.0001) {
            return false
        }
        val latLng = LatLng(NmeaParser.latitude, NmeaParser.longitude)
        cadControl.mapZoomLevelF = zoom
        cadControl.cameraTarget = latLng
        return true
    }

    fun addWmsLayer(wmsLayer: WmsLayer) {
        removeOverlay(wmsLayer)
        overlayLayers.add(MapLayerEntry(wmsLayer.id, wmsLayer.name, wmsLayer.opacity, wmsLayer.visible, wmsLayer.provider))
    }

    fun handlePolygonTap(pg: PolygonOverlay) {
        val tag = pg.tag
        // The map view's tag-based selection wins. While the draw menu is open, nothing else
        // happens.
        if (AppUtils.mapView?.selectLayerAndFeatureFromTag(tag) == true) return
        if (AppUtils.mapView?.isDrawMenuOpen() == true) return
        if (tag.startsWith("VL")) {
            activityRef.get()?.showFragment(
                ShapeFilePropertiesFragment.newInstance(tag, null),
            )
        }
    }

    fun addXyzLayer(xyzLayer: TileLayer) {
        removeOverlay(xyzLayer)
        overlayLayers.add(MapLayerEntry(xyzLayer.id, xyzLayer.name, xyzLayer.opacity, xyzLayer.visible, xyzLayer.tileProvider))
    }

    fun handlePolylineTap(pl: PolylineOverlay) {
        val tag = pl.tag
        if (AppUtils.mapView?.selectLayerAndFeatureFromTag(tag) == true) return
        if (AppUtils.mapView?.isDrawMenuOpen() == true) return
        // Tapping the track that is currently being recorded does nothing. It is matched by the
        // last tag segment against the current track's name.
        if (tag.startsWith("TRACK")) {
            if (TrackRecorderService.isRecording()) {
                val track = TrackRecorderService.getCurrentTrack()
                if (track?.name == tag.split("||").last()) return
            }
            activityRef.get()?.showFragment(
                TrackInfoFragment.fromTag(tag),
            )
        } else if (tag.startsWith("VL")) {
            activityRef.get()?.showFragment(
                ShapeFilePropertiesFragment.newInstance(tag, null),
            )
        }
    }

    /**
     * Starts at -1 until restoreCamera or a caller sets it. The setter shows the attribution label
     * only for the OSM id, and it stores the value before refresh() so the redraw sees the new
     * type.
     */
    var backgroundMapType: Int = -1
        set(value) {
            attributionLabel.visibility = if (value == OsmProvider.osmId) View.VISIBLE else View.GONE
            field = value
            cadControl.refresh()
        }

    fun clearTransientLists() {
        markers.clear()
        polylines.clear()
        polygons.clear()
    }

    /**
     * A camera update with bounds fits those bounds. Otherwise its zoom and centre are applied. A
     * null update is ignored.
     */
    fun applyCameraUpdate(cu: MapMarker?) {
        if (cu == null) return
        val bounds = cu.bounds
        if (bounds != null) {
            cadControl.latLngBounds = bounds
        } else {
            cadControl.mapZoomLevelF = cu.zoom
            cadControl.cameraTarget = cu.center
        }
        cadControl.refresh()
    }

    fun clearSavedLists() {
        savedMarkers.clear()
        savedPolylines.clear()
        savedPolygons.clear()
    }

    /**
     * Joins the canvas layer bounds with every marker and every polyline and polygon vertex from
     * both the transient and saved lists. Own-location and photo markers therefore widen the box
     * too. A build that throws or gives an invalid box yields null.
     */
    fun computeBounds(): BoundingBox? {
        val builder = BoundingBox.builder()
        val layerBounds = mapCanvas.bounds
        if (layerBounds != null) {
            builder.include(layerBounds.northEast)
            builder.include(layerBounds.southWest)
        }
        for (m in markers) {
            builder.include(m.position)
        }
        for (m in savedMarkers) {
            builder.include(m.position)
        }
        for (r in polylines) {
            for (p in r.points) {
                builder.include(p)
            }
        }
        for (l in polygons) {
            for (p in l.points) {
                builder.include(p)
            }
        }
        for (r in savedPolylines) {
            for (p in r.points) {
                builder.include(p)
            }
        }
        for (l in savedPolygons) {
            for (p in l.points) {
                builder.include(p)
            }
        }
        return try {
            val bounds = builder.build()
            if (!bounds.isValid) null else bounds
        } catch (e: Exception) {
            null
        }
    }

    fun moveCamera(center: LatLng, zoom: Float) {
        cadControl.mapZoomLevelF = zoom
        cadControl.cameraTarget = center
        cadControl.refresh()
    }

    /**
     * commit() writes synchronously, so the preference is stored before the markers change.
     * Turning photos on reloads every photo, and addPhotoMarker's removal step prevents
     * duplicates.
     */
    @SuppressLint("ApplySharedPref")
    fun setShowPhotos(value: Boolean) {
        AppUtils.defaultPreferences.edit().putBoolean("ShowPhotos", value).commit()
        if (value) {
            for (item in Photo.queries.loadAll()) {
                addPhotoMarker(item)
            }
        } else {
            val toRemove = markers.filter { it.tag.startsWith("PHOTO") }
            markers.removeAll(toRemove)
            cadControl.invalidate()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun setShowTracks(value: Boolean) {
        AppUtils.defaultPreferences.edit().putBoolean("ShowTracks", value).commit()
        trackLayer.setVisible(value)
    }

    /**
     * Both visibility preferences default to true when they have never been set.
     */
    fun getShowPhotos(): Boolean = AppUtils.defaultPreferences.getBoolean("ShowPhotos", true)

    fun getShowTracks(): Boolean = AppUtils.defaultPreferences.getBoolean("ShowTracks", true)

    /**
     * Runs after every property above has been initialised, because it calls clearTransientLists
     * and hands `this` to the view and GPS sources. Moving it above the field declarations would
     * touch uninitialised lists.
     */
    init {
        clearTransientLists()
        cadControl.setListener(this)
        registerListeners()
        cadControl.attachController(this)
    }
}
