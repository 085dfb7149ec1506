/*
 * Serves OpenStreetMap tiles, looking first in a SqliteTileCache file in the app cache directory
 * and downloading on a miss. store saves each downloaded tile in the cache and forwards it to the
 * listener. pendingCount counts started downloads, and release signals onIdle when it drops back
 * to zero.
 */
package app.maptiles

import android.os.AsyncTask
import java.io.File
import map.tiles.TileDbHelper
import np.com.softwel.nwash_wq.App

class OsmProvider : TileProvider() {
    private var pendingCount = 0
    private var useCache = true
    private val tileSource: OsmTileSource;
    private val tileStore: SqliteTileCache


    override val maxZoom: Int
        get() = 19

    init {
        val path = App.AppContext.cacheDir.absolutePath + "/osm.tiles"
        val file = File(path)
        // A missing cache file is created through the helper before SqliteTileCache is built on
        // it.
        if (!file.exists()) {
            val dummy = TileDbHelper(App.AppContext, path).writableDatabase
            dummy.close()
        }
        tileStore = SqliteTileCache(file, 19)
        tileSource = OsmTileSource(256, 256)
    }

    override fun release() {
        pendingCount--
        if (pendingCount == 0)
            listener?.onIdle()
    }

    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        if (useCache) {
            tileStore.putTile(x, y, z, data)
        }
        listener?.onTileLoaded(x, y, z, data)
    }

    override fun request(x: Int, y: Int, z: Int) {
        if (useCache) {
            val tile = tileStore.getTile(x, y, z)
            // A missing or empty cached array counts as a miss and the tile is downloaded again.
            if (tile != TileSource.EMPTY_TILE.getEmptyTile() && tile.data != null && tile.data!!.isNotEmpty()) {
                listener?.onTileLoaded(x, y, z, tile.data!!)
                return
            }
        }
        synchronized(tileSource) {
            val task = TileDownloadTask(this, tileSource, x, y, z)
            pendingCount++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun close() {
        tileStore.close()
    }

    companion object OsmCompanion {
        /** The background map type that selects OpenStreetMap. */
        val osmId = -66
    }
}
