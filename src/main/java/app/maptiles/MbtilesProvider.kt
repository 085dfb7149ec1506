/*
 * Reads and writes map tiles in an MBTiles SQLite file, and can also produce tiles for zoom levels
 * the file does not hold. getTile answers the download providers' cache lookups synchronously. At
 * the deepest stored zoom it returns the stored blob. At shallower zooms it has TileRenderer build
 * the tile. Past the deepest zoom it crops the matching part out of a stored parent tile. request
 * instead runs a background query for the stored tile only; the result reaches the listener
 * through store, and release tracks pending work.
 */
package app.maptiles

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import app.storage.DensityUtil
import app.storage.getIntValue
import map.tiles.TileRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ln
import kotlin.math.pow

class MbtilesProvider private constructor(fullFilePath: String) : TileProvider() {

    private var database: SQLiteDatabase? = null
    private var minZoom = 0
    override var maxZoom = Int.MAX_VALUE
        private set
    private var name = ""
    private var tileSizePx = 256
    /**
     * Passed to TileRenderer as the upper bound on the level gap, and it also sets tileSizePx.
     */
    private var sizeExponent = 0
    /**
     * Holds one parent tile from the deepest zoom, so neighbouring over-zoomed children reuse it
     * instead of re-reading it. cachedColumn and cachedRow identify that parent.
     */
    private var cachedTile: ByteArray? = null
    private var cachedColumn: Int = 0
    private var cachedRow: Int = 0
    private var pendingCount = 0

    init {
        // If opening read-write throws, it falls back to read-only. An error from that second
        // attempt escapes the constructor.
        try {
            database = SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            database = SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    constructor(file: File) : this(file.absolutePath) {
        name = file.name
        // Takes whole power-of-two steps of screen density, rounded toward zero. Density 3.0 gives
        // 1 and a 512-pixel tile, while 1.5 or 0.75 give 0 and 256 pixels.
        sizeExponent = (ln(DensityUtil.getDensity().toDouble()) / ln(2.0)).toInt()
        tileSizePx = (256 * 2.0.pow(sizeExponent.toDouble())).toInt()
        loadZoomRange()
    }


    private fun readTile(x: Int, y: Int, z: Int): ByteArray? {
        return if (z == maxZoom) {
            queryTile(x, y, z)
        } else {
            // The level gap is capped by sizeExponent. With maxZoom 18, z 15 and sizeExponent 1,
            // the depth passed is 1.
            TileRenderer.renderTile(database!!, x, y, z, Math.min(maxZoom - z, sizeExponent))
        }
    }

    // Synchronized with close, so a background query never meets a closed database; once
    // closed it returns null.
    @Synchronized
    private fun queryTile(x: Int, y: Int, z: Int): ByteArray? {
        // MBTiles counts rows from the bottom, so the XYZ row is flipped
        var row = (2.0.pow(z.toDouble()) - y).toInt() - 1
        // Example: for z 3 and y 2 the stored row is 8 - 2 - 1 = 5. Only the first matching row is
        // read.
        val cursor = (database ?: return null).rawQuery("SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?", arrayOf(row.toString(), x.toString(), z.toString()))
        if (cursor != null) {
            cursor.moveToFirst()
            if (!cursor.isAfterLast()) {
                val blob = cursor.getBlob(0)
                cursor.close()
                return blob
            } else
                cursor.close()
        }
        return null
    }

    private fun loadZoomRange() {
        try {
            if (isDatabaseOpen) {
                val cursor = database!!.rawQuery("SELECT MAX(zoom_level) as max ,MIN(zoom_level) as min FROM tiles;", null)
                if (cursor.moveToFirst()) {

                    minZoom = cursor.getIntValue("min", 0)
                    maxZoom = cursor.getIntValue("max", 21)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            // Any query failure falls back to zooms 0 to 21. If the database is not open, maxZoom
            // stays Int.MAX_VALUE.
            minZoom = 0
            maxZoom = 21
        }

    }

    override fun release() {
        pendingCount--
        if (pendingCount == 0)
            listener?.onIdle()
    }

    @Synchronized
    override fun close() {
        database?.let {
            it.close()
            // Setting the field to null makes later insertTile calls do nothing and makes
            // isDatabaseOpen false.
            database = null
        }
    }

    /**
     * Nothing is written here; query results are only forwarded to the listener.
     */
    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        listener?.onTileLoaded(x, y, z, data)
    }

    override fun request(x: Int, y: Int, z: Int) {
        synchronized(this) {
            // The task reads the stored tile only, so request never renders or crops the way
            // getTile does.
            var task = TileQueryTask(x, y, z)
            pendingCount++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun insertTile(x: Int, y: Int, z: Int, tile: ByteArray) {
        // Uses the same bottom-origin row flip as queryTile, so getTile can find the inserted tile
        // again.
        val row = (2.0.pow(z.toDouble()) - y).toInt() - 1
        val values = ContentValues()
        values.put("zoom_level", z)
        values.put("tile_column", x)
        values.put("tile_row", row)
        values.put("tile_data", tile)
        database?.insert("tiles", null, values)
    }

    fun getTile(x: Int, y: Int, z: Int): Tile {
        // Stays the empty tile when the database is closed, the zoom is below minZoom, or nothing
        // is stored or decodable.
        var tile: Tile = TileSource.EMPTY_TILE.getEmptyTile()
        if (isDatabaseOpen) {
            if (isZoomAvailable(z)) {
                val rawTile = readTile(x, y, z)
                rawTile?.let {
                    // The reported size is tileSizePx on each side, whatever the size of the
                    // stored image.
                    tile = Tile(tileSizePx, tileSizePx, rawTile)
                }
            }
            else {
                // Past the deepest stored zoom: cut the matching part out of the enclosing stored tile
                if (z > maxZoom) {
                    // Example: with maxZoom 18 and z 20, zoomDifference is 4. x 13 and y 6 give
                    // offsets 1 and 2 inside parent tile 3, 1. A 256-pixel parent then yields a
                    // 64-pixel crop starting at 64, 128.
                    val zoomDifference = 2.0.pow((z - maxZoom).toDouble()).toInt()
                    val dx = x % zoomDifference
                    val dy = y % zoomDifference
                    val my = (y - dy) / zoomDifference
                    val mx = (x - dx) / zoomDifference
                    // A null read is also cached, but cachedTile being null forces the next
                    // request to read again.
                    var largeTile = if (cachedTile != null && cachedColumn == mx && cachedRow == my) {
                        cachedTile
                    } else {
                        val largeTileData = readTile(mx, my, maxZoom)
                        cachedTile = largeTileData
                        cachedColumn = mx
                        cachedRow = my
                        largeTileData
                    }
                    largeTile?.let {
                        val stream = ByteArrayOutputStream()
                        val decoded = BitmapFactory.decodeByteArray(largeTile, 0, largeTile!!.size)
                            ?: return TileSource.EMPTY_TILE.getEmptyTile()
                        var dw = decoded.width / zoomDifference
                        var dh = decoded.height / zoomDifference
                        // A parent narrower than zoomDifference pixels would give a zero-size
                        // crop, so an empty tile is returned instead.
                        if (dw == 0 || dh == 0) {
                            return TileSource.EMPTY_TILE.getEmptyTile()
                        }
                        val crop = Bitmap.createBitmap(decoded, dw * dx, dh * dy, dw, dh)
                        // PNG is lossless, so the quality argument has no effect. The tile takes
                        // the crop's size, not tileSizePx.
                        crop.compress(Bitmap.CompressFormat.PNG, 0, stream)
                        tile = Tile(dw, dh, stream.toByteArray())
                    }
                }
            }
        }
        return tile
    }

    private val isDatabaseOpen: Boolean
        get() = database != null && database!!.isOpen

    fun isZoomAvailable(zoom: Int): Boolean {
        // Both bounds are inclusive.
        return zoom in minZoom..maxZoom
    }


    /**
     * Runs queryTile on a pool thread. onPostExecute runs on the main thread, passes a found blob
     * to store, and calls release whether or not a tile was found.
     */
    private inner class TileQueryTask(private val column: Int, private val row: Int, private val zoom: Int) : AsyncTask<Any, Any, ByteArray?>() {

        override fun doInBackground(vararg params: Any?): ByteArray? {
            return queryTile(column, row, zoom)
        }

        override fun onPostExecute(result: ByteArray?) {
            if (result != null) {
                this@MbtilesProvider.store(column, row, zoom, result)
            }
            this@MbtilesProvider.release()
        }
    }

}
