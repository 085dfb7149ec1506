/*
 * Keeps a project's WMS layer settings on top of MapLayer. url is stored as the base class's path,
 * and the tile provider is built lazily from the settings it sees at first use.
 */
package app.wms

import android.content.ContentValues
import app.layers.LayerSourceType
import app.maplayer.MapLayer
import app.maptiles.TileProvider

/**
 * A WMS layer of the project: server URL and the WMS layer name, tiles optionally cached.
 */
class WmsLayer(
    id: String? = null,
    name: String,
    url: String,
    var wmsName: String,
    visible: Boolean,
    var cached: Boolean,
    zIndex: Int,
) : MapLayer(id, name, url, visible, zIndex, LayerSourceType.WMS) {

    var url: String
        get() = path
        set(value) {
            path = value
        }

    private var tileProvider: TileProvider? = null

    var provider: TileProvider
        get() {
            // Fully qualified because this class has the same name. Later changes to url, wmsName
            // or cached don't reach a provider that is already built unless the setter replaces
            // it.
            if (tileProvider == null) tileProvider = app.maptiles.WmsLayer(id, url, wmsName, cached)
            return tileProvider!!
        }
        set(value) {
            tileProvider = value
        }

    override fun toValues(cv: ContentValues) {
        cv.put("wms_layer_name", wmsName)
        cv.put("cache", cached)
    }

    companion object {
        fun all(): List<WmsLayer> = allOf()
    }
}
