/*
 * Serves map tiles for one layer, first from a per-layer SQLite tile file in the app cache
 * directory and otherwise by downloading them from a URL template. On a cache miss, request starts
 * a TileDownloadTask on the shared thread pool and counts it as pending. The task later calls
 * store with any bytes it got, and then release. store writes to the cache when enabled and passes
 * the tile to the listener. release signals idle once the pending count falls back to zero.
 */
package app.maptiles

import android.os.AsyncTask
import map.tiles.TileDbHelper
import np.com.softwel.nwash_wq.App
import app.storage.DensityUtil
import java.io.File
import java.net.MalformedURLException
import java.net.URL

class MbtilesLayer constructor(layerID: String, url: String,
                               cache: Boolean, private val maxZoomLevel: Int = 21) : TileProvider() {
    private val cachePath: String = App.AppContext.cacheDir.absolutePath + "/" + layerID + ".mbtiles"
    private var tileCache: SqliteTileCache
    private val layerId: String
    private val cacheEnabled: Boolean
    private var tileSize = 256
    private var pendingTasks: Int = 0
    private var zoomLevel: Int = 0
    private val urlProvider: TemplateUrlProvider

    init {
        cacheEnabled = cache
        layerId = layerID
        // Log base 2 of the screen density, truncated and capped at 1: density 2 or 3 gives 1 and
        // a tileSize of 512, while density 1 gives 0 and 256.
        zoomLevel = Math.min((Math.log(DensityUtil.getDensity().toDouble()) / Math.log(2.0)).toInt(), 1)
        tileSize = (256.0 * Math.pow(2.0, zoomLevel.toDouble())).toInt()
        // SqliteTileCache opens its file without a create flag, so a missing file is first made
        // through TileDbHelper.
        if (!File(cachePath).exists()) {
            val dbHelper = TileDbHelper(App.AppContext, cachePath)
            val db = dbHelper.writableDatabase
            db.close()
        }
        tileCache = SqliteTileCache(File(cachePath), 21)
        urlProvider = TemplateUrlProvider(url, 256, 256)
    }

    override fun release() {
        // Runs once per finished download; zero means no download is still in flight.
        pendingTasks--
        if (pendingTasks == 0) {
            listener?.onIdle()
        }
    }

    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        if (cacheEnabled) {
            tileCache.putTile(x, y, z, data)
        }
        listener?.onTileLoaded(x, y, z, data)
    }

    override fun request(x: Int, y: Int, z: Int) {
        if (cacheEnabled) {
            val tile = tileCache.getTile(x, y, z)
            // A cache hit returns without counting a pending task, so it never triggers onIdle.
            if (tile != TileSource.EMPTY_TILE.getEmptyTile()) {
                listener?.onTileLoaded(x, y, z, tile.data!!)
                return
            }
        }
        synchronized(this) {
            val task = TileDownloadTask(this, urlProvider, x, y, z)
            pendingTasks++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun clearCache() {
        val file = File(getCachePath())
        tileCache.close()
        if (file.exists()) {
            file.delete()
        }
        val dbHelper = TileDbHelper(App.AppContext, getCachePath())
        val db = dbHelper.writableDatabase
        db.close()
        tileCache = SqliteTileCache(file, 21)
    }

    override fun close() {
        tileCache.close()
    }

    fun getCachePath(): String {
        return App.AppContext.cacheDir.absolutePath + "/" + layerId + "" + ".mbtiles"
    }

    override val maxZoom: Int get() {
        return maxZoomLevel
    }

    // Fills the {x}, {y}, {z} and {-y} placeholders of a tile URL template.
    private class TemplateUrlProvider(private val urlTemplate: String, width: Int, height: Int) : TileUrlProvider(width, height) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            // TMS row for {-y} is 2^z - y - 1; for example z=2, y=0 gives row 3.
            val flippedY = Math.pow(2.0, zoom.toDouble()) - y
            val tileUrl = urlTemplate
                    .replace("{x}", x.toString())
                    .replace("{y}", y.toString())
                    .replace("{z}", zoom.toString())
                    .replace("{-y}", (flippedY.toInt() - 1).toString())
            var url: URL? = null
            try {
                url = URL(tileUrl)
            } catch (e: MalformedURLException) {
            }
            return url
        }
    }

}
