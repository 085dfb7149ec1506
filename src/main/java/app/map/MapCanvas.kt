/*
 * Loads the project's file layers and draws their features into the controller's saved marker,
 * polyline and polygon lists. addLayer records a layer, reads its tables in a background task,
 * then calls refresh on the main thread. refresh rebuilds all VL overlays except those of GeoJSON
 * layers, which the measure handler owns. The static running field holds the last started load so
 * callers can check whether one is still reading.
 */
package app.map

import android.os.AsyncTask
import app.data.AttributeTable
import app.geo.BoundingBox
import app.geo.LatLng
import app.geopackage.GeoPackageLayer
import app.maplayer.MapLayer
import app.model.GeometryType
import app.model.Symbol
import app.project.ProjectDb
import app.raster.RasterTileLayer
import app.vector.VectorLayer
import shapefile.StyleProvider

/**
 * The external vector file layers on the map (shapefiles, GeoPackages). Their features become the
 * controller's saved overlays, tagged "VL||<layer name>||<table name>||<record index>" and drawn
 * with each table's style.
 */
class MapCanvas(private val controller: MapController) {
    /**
     * The loaded file layers; clear fills it from the project's stored records, and addLayer and
     * removeLayer edit it one layer at a time.
     */
    val layers = ArrayList<RasterTileLayer>()

    /** The view's current bounds, as the map view last reported them. */
    var viewBounds: BoundingBox? = null
        private set

    /** Every layer whose features carry VL tags: these file layers and the GeoJSON layers. */
    val vectorLayers: List<MapLayer>
        get() = layers + controller.measureHandler.layers

    /** The extent of all file layers, or null when they have no features. */
    val bounds: BoundingBox?
        get() {
            val builder = BoundingBox.builder()
            var any = false
            for (l in layers) {
                val e = l.extent() ?: continue
                // Extent slots 0 and 2 are used as longitudes and 1 and 3 as latitudes: [85.2,
                // 27.6, 85.4, 27.8] adds corners (27.6, 85.2) and (27.8, 85.4). Layers with no
                // extent are skipped.
                builder.include(LatLng(e[1], e[0]))
                builder.include(LatLng(e[3], e[2]))
                any = true
            }
            return if (any) builder.build() else null
        }

    fun updateBounds(b: BoundingBox) {
        viewBounds = b
    }

    /**
     * Adds a layer; its file is read off the main thread, then its features are drawn, the camera
     * fits them when zoomTo is set, and onDone runs.
     */
    fun addLayer(layer: RasterTileLayer, zoomTo: Boolean, onDone: () -> Unit) {
        // Removing first means adding an id again replaces the old entry and its overlays instead
        // of doubling them.
        removeLayer(layer.id)
        layers.add(layer)
        val task = LoadTask(this, layer, zoomTo, onDone)
        // A later addLayer overwrites this, so runningTask reports only the most recent load.
        running = task
        // The thread pool executor lets several loads read at once instead of queueing behind each
        // other.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun removeLayer(id: String) {
        layers.removeAll { it.id == id }
        refresh()
    }

    /** Draws the file layers of the open project again from their records. */
    fun clear() {
        // Only the list is rebuilt here; the overlays change on the next refresh.
        layers.clear()
        // the GeoJSON layers belong to the measure handler
        if (ProjectDb.current != null) layers.addAll(MapLayer.allOf<RasterTileLayer>().filter { it !is VectorLayer })
    }

    /** Rebuilds the overlays of all visible layers and tables. */
    fun refresh() {
        // the GeoJSON layers' overlays belong to the measure handler
        val geojson = controller.measureHandler.layers.map { it.name }.toSet()
        // With GeoJSON layer "roads", a tag VL||roads||... stays and VL||wells||... is removed.
        removeOverlays { it !in geojson }
        for (layer in layers) {
            if (!layer.isVisible) continue
            for (t in layer.visibleTables) {
                // A visible table name without a loaded table is skipped.
                val table = layer.attributeTables[t] ?: continue
                addOverlays(controller, layer.name, table)
            }
        }
        controller.cadControl.invalidate()
    }

    /** Chooses which tables of a GeoPackage are drawn, and stores the choice. */
    fun setVisibleLayers(layer: GeoPackageLayer, tables: ArrayList<String>) {
        // The list is replaced, saved, then drawn, so the stored choice and the map agree.
        layer.visibleTables.clear()
        layer.visibleTables.addAll(tables)
        layer.save()
        refresh()
    }

    private fun removeOverlays(layerName: (String) -> Boolean) {
        fun match(tag: String): Boolean {
            val parts = tag.split("||")
            // Tags of other kinds, such as FEATURE or MEAS, never match.
            return parts[0] == "VL" && parts.size > 1 && layerName(parts[1])
        }
        controller.savedMarkers.removeAll { match(it.tag) }
        controller.savedPolylines.removeAll { match(it.tag) }
        controller.savedPolygons.removeAll { match(it.tag) }
    }

    private class LoadTask(
        val canvas: MapCanvas,
        val layer: RasterTileLayer,
        val zoomTo: Boolean,
        val onDone: () -> Unit,
    ) : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any): Any {
            // reads the file once; later uses get the loaded tables
            return layer.attributeTables
        }

        override fun onPostExecute(result: Any) {
            // Clears the shared reference only if no later load has replaced it.
            if (running == this) running = null
            canvas.refresh()
            if (zoomTo) {
                val e = layer.extent()
                // The camera fits the same corners that bounds builds from the extent.
                if (e != null) canvas.controller.fitBounds(BoundingBox(LatLng(e[1], e[0]), LatLng(e[3], e[2])))
            }
            // onDone runs last, after the overlays and camera are in place.
            onDone()
        }
    }

    companion object {
        /**
         * Shared by every MapCanvas, because it lives in the companion object.
         */
        private var running: AsyncTask<*, *, *>? = null

        /** The layer load that is still reading its file, if any. */
        fun runningTask(): AsyncTask<*, *, *>? = running

        /** Adds the overlays of one table's features to the controller's saved lists. */
        internal fun addOverlays(controller: MapController, layerName: String, table: AttributeTable) {
            // The style is looked up per table, from its source name and table name.
            val style = StyleProvider(table.sourceName, table.name)
            for (f in table.features) {
                val symbol: Symbol = style.symbolFor(table, f.recordIndex)
                // For layer "wells", table "points" and record 12 this gives
                // "VL||wells||points||12", the same tag for every overlay of that record.
                val tag = "VL||$layerName||${table.name}||${f.recordIndex}"
                val label = style.labelFor(table, f.recordIndex) ?: ""
                when (f.geometryType) {
                    GeometryType.POINT -> {
                        val icon = Symbol.BitmapSymbol(0.5f, 0.5f, symbol.toBitmap(GeometryType.POINT))
                        // Each point of every part becomes its own marker, all sharing the icon
                        // and tag.
                        for (part in f.parts) for (p in part) {
                            controller.savedMarkers.add(MarkerOverlay(MarkerOptions().setPosition(p).setIcon(icon), tag))
                        }
                    }
                    // A multipart line or polygon gives one overlay per part, each with the
                    // record's label.
                    GeometryType.LINE -> for (part in f.parts) {
                        val line = PolylineOverlay(part.toMutableList(), symbol.lineColor, symbol.width, tag)
                        line.label = label
                        controller.savedPolylines.add(line)
                    }
                    GeometryType.POLYGON -> for (part in f.parts) {
                        val polygon = PolygonOverlay(part.toMutableList(), symbol.lineColor, symbol.fillColor, symbol.width, tag)
                        polygon.label = label
                        controller.savedPolygons.add(polygon)
                    }
                }
            }
        }
    }
}
