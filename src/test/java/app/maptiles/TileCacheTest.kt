/*
 * Tests the tile layers and caches against small MBTiles files written into the app cache folder.
 * The cases are clearing a layer's cache, calls made after close, a query still pending at close,
 * blobs that do not decode, and tiles cut from a parent tile. The AsyncTask executor is replaced
 * so that background tasks pile up in a list and run only when a test runs them. Idling the main
 * looper then delivers the callbacks they post.
 */
package app.maptiles

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.os.Looper
import np.com.softwel.nwash_wq.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileCacheTest {
    /**
     * The tile the source returns when it has no image; tests compare undecodable results against
     * it.
     */
    private val empty = TileSource.EMPTY_TILE.getEmptyTile()

    /** An MBTiles file holding these (zoom, column, flipped row, blob) rows. */
    private fun mbtiles(vararg rows: Array<Any>): File {
        // Every call uses the same file name, and the plain CREATE TABLE would fail on a file that
        // already has a tiles table, so each test calls this at most once.
        val file = File(App.AppContext.cacheDir, "t.mbtiles")
        // use closes the database once the rows are in, so the providers below open a finished
        // file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            // Each row array binds its four values in the column order of the table.
            rows.forEach { db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", it) }
        }
        return file
    }

    /** Counts loaded tiles and idle calls. */
    private class Counter : TileProvider.TileProviderListener {
        var loaded = 0
        var idle = 0
        override fun onTileLoaded(x: Int, y: Int, z: Int, data: ByteArray) { loaded++ }
        override fun onIdle() { idle++ }
    }

    /** Holds the background tasks until the test runs them. */
    private val tasks = ArrayList<Runnable>().also { list -> ShadowPausedAsyncTask.overrideExecutor { list.add(it) } }

    @Test
    fun clearCacheEmptiesTheOpenCache() {
        // Both layer kinds go through the same steps, and each gets a fresh Counter so its counts
        // start at zero.
        for (layer in listOf(WmsLayer("w", "http://localhost/wms", "rivers", true), MbtilesLayer("m", "http://localhost/{z}/{x}/{y}.png", true))) {
            val counter = Counter()
            layer.listener = counter
            layer.store(0, 0, 1, byteArrayOf(1, 2, 3))
            // The when smart-casts the layer to each concrete type to call its clearCache.
            when (layer) { is WmsLayer -> layer.clearCache(); is MbtilesLayer -> layer.clearCache() }
            layer.request(0, 0, 1)
            // a miss: no tile reported, a download is queued instead
            assertEquals(1, counter.loaded)
            assertEquals(1, tasks.size)
            // Clearing the list makes the second layer's task count start from zero.
            tasks.clear()
            layer.close()
        }
    }

    @Test
    fun tilesArrivingAfterCloseAreDropped() {
        val file = mbtiles()
        val cache = SqliteTileCache(file, 21)
        cache.close()
        cache.putTile(0, 0, 1, byteArrayOf(1))
        val provider = MbtilesProvider(file)
        provider.close()
        // Neither putTile nor insertTile may throw after close; the test passes if both simply
        // return.
        provider.insertTile(0, 0, 1, byteArrayOf(1))
    }

    @Test
    fun aQueryPendingAtCloseStillEnds() {
        val provider = MbtilesProvider(mbtiles(arrayOf(1, 0, 1, byteArrayOf(1))))
        val counter = Counter()
        provider.listener = counter
        provider.request(0, 0, 1)
        // The request's task is queued but not yet run when close is called; running it afterwards
        // and idling the main looper must still give exactly one onIdle.
        provider.close()
        tasks.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, counter.idle)
    }

    @Test
    fun aTileThatDoesNotDecodeGivesNoImage() {
        // Both rows hold two-byte blobs, at zoom 1 and at zoom 2.
        val file = mbtiles(arrayOf(1, 0, 1, byteArrayOf(1, 2)), arrayOf(2, 0, 3, byteArrayOf(1, 2)))
        val provider = MbtilesProvider(file)
        // zoom 1 is drawn from its children, zoom 3 is cut from the zoom-2 tile
        assertEquals(0, provider.getTile(0, 0, 1).data!!.size)
        assertEquals(empty, provider.getTile(0, 0, 3))
        provider.close()
        // A SqliteTileCache opened on the same file with 2 also answers zoom 3 with the empty
        // tile.
        assertEquals(empty, SqliteTileCache(file, 2).getTile(0, 0, 3))
    }

    @Test
    fun theFirstTileCutFromTheTopLeftParentIsRead() {
        // PNG is lossless and ignores the quality argument, so 0 still gives a complete 256 by 256
        // image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        val file = mbtiles(arrayOf(1, 0, 1, png.toByteArray()))
        // Tile (0, 0) at zoom 2 is the top-left quarter of the zoom-1 tile, so it is 256 / 2 = 128
        // pixels wide.
        assertEquals(128, MbtilesProvider(file).getTile(0, 0, 2).sizeX)
        assertEquals(128, SqliteTileCache(file, 1).getTile(0, 0, 2).sizeX)
    }
}
