/*
 * Presents an XYZ tile layer's name and URL template as views of the base layer's name and path,
 * and creates its MbtilesLayer tile provider on first read from the layer id, URL and caching
 * flag. toValues writes the caching flag under the key cache.
 */
package app.layers

import android.content.ContentValues
import app.maplayer.MapLayer
import app.maptiles.MbtilesLayer

/**
 * XYZ tile layer: a URL template with {x} {y} {z} {-y}, tiles optionally cached.
 */
class TileLayer(
    id: String? = null,
    layerName: String,
    url: String,
    visible: Boolean,
    var cacheTiles: Boolean,
    zoom: Int,
) : MapLayer(id, layerName, url, visible, zoom, LayerSourceType.XYZ) {

    var layerName: String
        get() = name
        set(value) {
            name = value
        }

    var url: String
        get() = path
        set(value) {
            path = value
        }

    var tileProvider: MbtilesLayer? = null
        get() {
            // Created once; later changes to url or cacheTiles do not reach a provider that
            // already exists.
            if (field == null) field = MbtilesLayer(layerId, url, cacheTiles)
            return field
        }

    override fun toValues(cv: ContentValues) {
        cv.put("cache", cacheTiles)
    }

    companion object {
        fun all(): List<TileLayer> = allOf()
    }
}
