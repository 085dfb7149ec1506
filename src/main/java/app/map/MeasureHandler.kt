/*
 * Keeps the GeoJSON vector layers shown on the map and mirrors each one into the controller's
 * saved markers, polylines and polygons. Every add or update first strips that layer's overlays by
 * tag prefix and then draws again, so a layer's features never appear twice. clear() rebuilds
 * everything from the layers stored in the open project.
 */
package app.map

import app.maplayer.MapLayer
import app.project.ProjectDb
import app.vector.VectorLayer

/**
 * The GeoJSON layers on the map: their features become the controller's saved overlays, tagged
 * "VL||<layer name>||||<record index>" like the other vector file layers.
 */
class MeasureHandler(private val controller: MapController) {
    /**
     * Holds at most one entry per id, because addLayer removes any earlier layer with the same id
     * first.
     */
    val layers = ArrayList<VectorLayer>()

    fun addLayer(layer: VectorLayer) {
        // Removing first makes adding a layer with a known id replace it instead of stacking a
        // second set of overlays.
        removeLayer(layer.id)
        layers.add(layer)
        draw(layer)
    }

    /** Draws a layer again after its visibility or style changed. */
    fun update(layer: VectorLayer) {
        val index = layers.indexOfFirst { it.id == layer.id }
        if (index >= 0) layers[index] = layer
        // Overlays are matched by layer name, so they are removed before the layer is drawn with
        // its new visibility or style.
        removeOverlays(layer.name)
        draw(layer)
    }

    fun removeLayer(id: String) {
        val layer = layers.firstOrNull { it.id == id } ?: return
        layers.remove(layer)
        removeOverlays(layer.name)
        controller.cadControl.invalidate()
    }

    /** Draws the GeoJSON layers of the open project again from their records. */
    fun clear() {
        for (l in layers) removeOverlays(l.name)
        layers.clear()
        if (ProjectDb.current == null) return
        // Each stored layer goes through addLayer, so it follows the same remove-then-draw path as
        // a layer added by hand.
        for (l in MapLayer.allOf<VectorLayer>()) addLayer(l)
    }

    private fun draw(layer: VectorLayer) {
        if (layer.isVisible) MapCanvas.addOverlays(controller, layer.name, layer.table)
        controller.cadControl.invalidate()
    }

    private fun removeOverlays(layerName: String) {
        // The trailing separator keeps layer "Road" from matching the overlays of "Roads":
        // "VL||Road||" is not a prefix of "VL||Roads||...".
        val prefix = "VL||$layerName||"
        controller.savedMarkers.removeAll { it.tag.startsWith(prefix) }
        controller.savedPolylines.removeAll { it.tag.startsWith(prefix) }
        controller.savedPolygons.removeAll { it.tag.startsWith(prefix) }
    }
}
