package app.mbtiles

import app.layers.LayerSourceType
import app.maplayer.MapLayer
import app.maptiles.MbtilesProvider
import java.io.File

/**
 * A raster layer read from an MBTiles file.
 */
class MbtilesLayer(id: String?, name: String, path: String, visible: Boolean, zIndex: Int) :
    MapLayer(id, name, path, visible, zIndex, LayerSourceType.MBTILES) {

    /**
     * Lazy, so the file is opened only when tiles are first needed. The provider then keeps the
     * path it was built with.
     */
    val provider: MbtilesProvider by lazy { MbtilesProvider(File(path)) }

    companion object {
        /**
         * All stored MBTiles layers, in the z_index order of the loaded list.
         */
        fun all(): List<MbtilesLayer> = allOf()
    }
}
