/*
 * Serves Google map, satellite, hybrid or terrain tiles with a cache-then-download flow, keeping
 * each type in its own MBTiles file under the app cache directory. A cached tile with non-empty
 * data goes straight to the listener. Otherwise a TileDownloadTask runs on the thread pool and
 * pendingCount tracks it until release. store caches the downloaded data before forwarding it.
 */
package app.maptiles

import android.os.AsyncTask
import java.io.File
import map.tiles.TileDbHelper
import np.com.softwel.nwash_wq.App

class GoogleMapProvider(private val mapType: GoogleMapType) : TileProvider() {
    private var pendingCount = 0
    private var useCache = true
    private val source: GoogleTileSource
    private val mbtiles: MbtilesProvider


    override val maxZoom: Int
        get() = 21

    override fun release() {
        pendingCount--
        if (pendingCount == 0)
            listener?.onIdle()
    }

    init {
        val path = when (mapType) {
            GoogleMapType.MAP -> "google_maps.mbtiles"
            GoogleMapType.SATELLITE -> "google_satellite.mbtiles"
            GoogleMapType.HYBRID -> "google_hybrid.mbtiles"
            GoogleMapType.TERRAIN -> "google_terrain.mbtiles"
        }
        val file = File(App.AppContext.cacheDir,path)
        // A missing cache file is first created through the helper, because MbtilesProvider opens
        // an existing path.
        if (!file.exists()) {
            val dummy = TileDbHelper(App.AppContext, file.absolutePath).writableDatabase
            dummy.close()
        }
        mbtiles = MbtilesProvider(file)
        source = GoogleTileSource(mapType, 256, 256)
    }

    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        if (useCache) {
            mbtiles.insertTile(x, y, z, data)
        }
        listener?.onTileLoaded(x, y, z, data)
    }

    override fun request(x: Int, y: Int, z: Int) {
        if (useCache) {
            val tile = mbtiles.getTile(x, y, z)
            // Anything other than a non-empty cached array, including a cache miss, falls through
            // to a download.
            if (tile != TileSource.EMPTY_TILE.getEmptyTile() && tile.data != null && tile.data!!.isNotEmpty()) {
                listener?.onTileLoaded(x, y, z, tile.data!!)
                return
            }
        }
        synchronized(source) {
            val task = TileDownloadTask(this, source, x, y, z)
            pendingCount++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun close() {
        mbtiles.close()
    }

    companion object GoogleCompanion {
        val satelliteId = -65
        val mapId = -64
        val hybridId = -63
        val terrainId = -62
    }
}
