/*
 * Keeps the controller's shared markers, polylines and polygons in step with the project's
 * features. clear rebuilds every feature overlay. addFeature and updateFeature replace one
 * feature's overlays, removeFeature and onFeatureDeleted drop them, and setLayerVisibility and
 * refreshLayer redo one layer. Each path first removes the matching overlays and then adds fresh
 * ones, so calling it twice never duplicates them. Only tags starting with FEATURE are touched, so
 * overlays of other tools stay, and cadControl is invalidated afterwards so the map redraws.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.project.ProjectDb

/**
 * The project's feature layers on the map. Each feature of a visible layer becomes overlays in the
 * controller's lists, tagged "FEATURE||<layer uuid>||<feature uuid>||<point seq>||<point key>": a
 * marker for a point feature, a line or polygon (without the last two slots) with a marker on each
 * vertex for the others. Points recorded without a fix (drawn by hand) can be dragged.
 */
class FeatureStore(private val controller: MapController) {

    /** Removes all feature overlays and draws the features of the open project again. */
    fun clear() {
        // The predicate accepts every tag, but removeWhere still only matches FEATURE tags.
        removeWhere { true }
        // With no project open the map is left with no feature overlays at all.
        if (ProjectDb.current == null) return
        for (layer in Layer.getAll()) {
            if (layer.isVisible) addLayerFeatures(layer)
        }
        controller.cadControl.invalidate()
    }

    /** Reloads after settings that change how features are drawn. */
    fun restart() {
        clear()
    }

    /** Draws a feature, replacing the overlays it had. */
    fun addFeature(feature: Feature) {
        // Split tags give [FEATURE, layer uuid, feature uuid, ...], so index 2 is the feature; a
        // feature of a hidden layer only loses its overlays.
        removeWhere { it.size > 2 && it[2] == feature.uuid }
        val layer = feature.layer
        if (layer.isVisible) addOverlays(layer, feature)
        controller.cadControl.invalidate()
    }

    fun updateFeature(feature: Feature) {
        addFeature(feature)
    }

    fun removeFeature(uuid: String) {
        removeWhere { it.size > 2 && it[2] == uuid }
        controller.cadControl.invalidate()
    }

    fun onFeatureDeleted(uuid: String) {
        removeFeature(uuid)
    }

    fun setLayerVisibility(layerId: String, visible: Boolean) {
        // Index 1 is the layer uuid, so every feature of the layer goes.
        removeWhere { it.size > 1 && it[1] == layerId }
        val layer = Layer.findById(layerId)
        // A layer that no longer exists is only cleared.
        if (visible && layer != null) addLayerFeatures(layer)
        controller.cadControl.invalidate()
    }

    /** Draws a layer again, e.g. after its symbol changed. */
    fun refreshLayer(layerId: String) {
        // An unknown id counts as not visible, so its overlays are only removed.
        setLayerVisibility(layerId, Layer.findById(layerId)?.isVisible == true)
    }

    private fun addLayerFeatures(layer: Layer) {
        for (feature in layer.features) addOverlays(layer, feature)
    }

    private fun addOverlays(layer: Layer, feature: Feature) {
        val points = feature.points
        // A feature without points draws nothing.
        if (points.isEmpty()) return
        val prefix = "FEATURE||${layer.uuid}||${feature.uuid}"
        val symbol = layer.symbol
        when (layer.geometryType) {
            GeometryType.POINT -> {
                val options = MarkerOptions().setPosition(points[0].latLng)
                    .setIcon(Symbol.BitmapSymbol(0.5f, 0.5f, symbol.toBitmap(GeometryType.POINT)))
                // A point feature is one marker on its first point, tagged with that point's seq
                // and key.
                controller.markers.add(MarkerOverlay(options.setDraggable(points[0].fixQuality == 0), "$prefix||${points[0].seq}||${points[0].key}"))
                // Point features get no vertex markers.
                return
            }
            GeometryType.LINE -> controller.polylines.add(
                PolylineOverlay(points.map { it.latLng }.toMutableList(), symbol.lineColor, symbol.width, prefix)
                    .apply { label = labelOf(layer, feature) }
            )
            GeometryType.POLYGON -> controller.polygons.add(
                PolygonOverlay(points.map { it.latLng }.toMutableList(), symbol.lineColor, symbol.fillColor, symbol.width, prefix)
                    .apply { label = labelOf(layer, feature) }
            )
        }
        // Lines and polygons also get one vertex marker per point, each tagged with that point's
        // seq and key and draggable under the same rule as point features.
        val vertex = Symbol.BitmapSymbol(0.5f, 0.5f, vertexBitmap(symbol.lineColor))
        for (p in points) {
            val options = MarkerOptions().setPosition(p.latLng).setIcon(vertex).setDraggable(p.fixQuality == 0)
            controller.markers.add(MarkerOverlay(options, "$prefix||${p.seq}||${p.key}"))
        }
    }

    /** The value of the layer's label field for the feature, or "" when it has none. */
    private fun labelOf(layer: Layer, feature: Feature): String =
        if (layer.labelField.isEmpty()) "" else feature.attributes[layer.labelField]?.value ?: ""

    private fun removeWhere(test: (List<String>) -> Boolean) {
        // "FEATURE||L1||F1||3||k" splits into five parts and a line's "FEATURE||L1||F1" into
        // three, so both pass the size > 2 check on the feature uuid.
        fun match(tag: String): Boolean = tag.startsWith("FEATURE||") && test(tag.split("||"))
        controller.markers.removeAll { match(it.tag) }
        controller.polylines.removeAll { match(it.tag) }
        controller.polygons.removeAll { match(it.tag) }
    }

    companion object {
        /**
         * One bitmap per distinct colour, kept for the life of the process and shared by all
         * instances.
         */
        private val vertices = HashMap<Int, Bitmap>()

        /** A small dot in the line colour with a white rim, for the vertices of lines and polygons. */
        private fun vertexBitmap(color: Int): Bitmap = vertices.getOrPut(color) {
            // On a 16-pixel square, a white disc of radius 8 is covered by a colour disc of radius
            // 6, which leaves a 2-pixel white rim.
            val size = 16
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.color = color
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2, paint)
            bmp
        }
    }
}
