/*
 * Defines the contract shared by the tile providers. request starts a load, store hands a tile to
 * the nullable listener, release ends a pending load, and onIdle signals that no work is pending.
 */
package app.maptiles

import java.io.Closeable

abstract class TileProvider : Closeable {
    var listener: TileProviderListener? = null
    abstract fun store(x: Int, y: Int, z: Int, data: ByteArray)
    abstract fun request(x: Int, y: Int, z: Int)
    abstract fun release()
    abstract val maxZoom: Int

    interface TileProviderListener {
        fun onTileLoaded(x: Int, y: Int, z: Int, data: ByteArray)
        fun onIdle()
    }
}
