/*
 * Serves Bing road or aerial tiles, looking in an MBTiles cache file in the app cache directory
 * before downloading. request sends a cached tile with non-empty data straight to the listener.
 * Otherwise it starts a TileDownloadTask on the shared thread pool and counts it as pending. store
 * writes a downloaded tile to the cache and forwards it. release lowers the count and reports
 * onIdle when it reaches zero. The companion turns tile coordinates into the quadkeys that
 * BingTileSource puts in its URLs.
 */
package app.maptiles

import android.os.AsyncTask
import java.io.File
import map.tiles.TileDbHelper
import np.com.softwel.nwash_wq.App

class BingMapProvider(private val mapType: BingMapType) : TileProvider() {
    /**
     * Counts downloads started and not yet released, so release must be called once for each
     * started task.
     */
    private var pendingCount = 0
    private var useCache = true
    private val source: BingTileSource
    private val mbtiles: MbtilesProvider


    override val maxZoom: Int
        get() = 19

    override fun release() {
        pendingCount--
        if (pendingCount == 0)
            listener?.onIdle()
    }

    init {
        val path = when (mapType) {
            BingMapType.ROAD -> "bing_road.mbtiles"
            else -> "bing_satellite.mbtiles"
        }
        val file = File(App.AppContext.cacheDir.absolutePath + "/" + path)
        // The helper's writable database is opened and closed only so that the file exists,
        // because MbtilesProvider opens it by path.
        if (!file.exists()) {
            val dummy = TileDbHelper(App.AppContext, file.absolutePath).writableDatabase
            dummy.close()
        }
        mbtiles = MbtilesProvider(file)
        source = BingTileSource(mapType, 256, 256)
    }

    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        if (useCache) {
            mbtiles.insertTile(x, y, z, data)
        }
        listener?.onTileLoaded(x, y, z, data)
    }

    @Synchronized
    override fun request(x: Int, y: Int, z: Int) {
        if (useCache) {
            val tile = mbtiles.getTile(x, y, z)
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

    companion object BingCompanion {
        val roadId = -67
        val aerialId = -68

        /** The background map type used until the user picks one: Bing road. */
        fun defaultMapType(): Int = roadId

        // One base-4 digit per level: the X bit adds 1, the Y bit adds 2.
        fun quadKey(tileX: Int, tileY: Int, levelOfDetail: Int): String {
            val quadKey = StringBuilder()
            var level = levelOfDetail
            // Example: quadKey(3, 5, 3) works from the highest bit down. Level 3 (mask 4) gets
            // only the Y bit, giving 2. Level 2 (mask 2) gets only the X bit, giving 1. Level 1
            // (mask 1) gets both bits, giving 3. The result is "213".
            while (level > 0) {
                var digit = (0x30).toChar()
                val mask = 1 shl (level - 1)
                if ((tileX and mask) != 0)
                    digit += 1
                if ((tileY and mask) != 0) {
                    digit += 1
                    digit += 1
                }
                quadKey.append(digit)
                level--
            }
            return quadKey.toString()
        }
    }
}
