/*
 * Reads and writes raster tiles in an SQLite table named tiles, keyed by zoom level, column and
 * flipped row. putTile and queryTile both convert the XYZ row to TMS order, so callers pass XYZ
 * coordinates. getTile reads stored tiles up to maxZoom. Above maxZoom it cuts a piece out of the
 * enclosing maxZoom tile and remembers the last base tile it read. close sets the database to
 * null, after which getTile returns the empty tile.
 */
package app.maptiles

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import kotlin.math.pow

class SqliteTileCache : TileSource, Closeable {

    private val tileSize = 256
    private var database: SQLiteDatabase? = null
    private var maxZoom: Int = 0
    private var fileName: String = ""
    private var cachedTile: ByteArray? = null
    private var cachedX = 0
    private var cachedY = 0

    /**
     * Falls back to read-only when opening read-write throws; an exception from the second attempt
     * reaches the caller.
     */
    private constructor(fullFilePath: String, maxZoom: Int) {
        this.maxZoom = maxZoom

        try {
            database = SQLiteDatabase.openDatabase(
                    fullFilePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            database = SQLiteDatabase.openDatabase(
                    fullFilePath, null, SQLiteDatabase.OPEN_READONLY)
        }

    }

    constructor(file: File, maxZoom: Int) : this(file.absolutePath, maxZoom) {
        this.fileName = file.name
    }

    fun putTile(x: Int, y: Int, z: Int, tile: ByteArray) {
        // Rows are stored flipped (TMS order)
        val flippedY = Math.pow(2.0, z.toDouble()) - y
        val map = ContentValues()
        map.put("zoom_level", z)
        map.put("tile_column", x)
        map.put("tile_row", flippedY.toInt() - 1)
        map.put("tile_data", tile)
        // Dropped if the database is closed, because close() sets it to null.
        database?.insert("tiles", null, map)
    }

    fun getTile(x: Int, y: Int, z: Int): Tile {
        var tile: Tile = TileSource.EMPTY_TILE.getEmptyTile()
        if (!hasOpenDatabase()) {
            return tile
        }
        // For z above maxZoom, rows stored at that zoom are never read, and the tile is cut from a
        // maxZoom tile instead. Query errors are printed and yield the empty tile.
        if (z <= maxZoom) {
            try {
                val data = queryTile(x, y, z)
                if (data != null) {
                    tile = Tile(tileSize, tileSize, data)
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        } else if (z > maxZoom) {
            tile = cropTile(x, y, z)
        }
        return tile

    }

    // Cuts the requested tile out of the stored tile at maxZoom that contains it.
    private fun cropTile(x: Int, y: Int, z: Int): Tile {
        var tile = TileSource.EMPTY_TILE.getEmptyTile()
        // Example with maxZoom 21 and z=23: the factor is 4, so x=10 and y=7 give offsets 2 and 3
        // inside base tile (2, 1). A 256-pixel base then yields a 64-pixel crop at pixel (128,
        // 192).
        val zoomDifference = z - maxZoom
        val pow = 2.0.pow(zoomDifference.toDouble())
        val zoomFactor = pow.toInt()

        val cropXFactor = x % zoomFactor
        val cropYFactor = y % zoomFactor
        val y1 = (y - cropYFactor) / zoomFactor
        val x1 = (x - cropXFactor) / zoomFactor
        val baseTile: ByteArray?

        baseTile = if (cachedTile != null && cachedX == x1 && cachedY == y1) cachedTile else {
            cachedTile = queryTile(x1, y1, maxZoom)
            cachedX = x1
            cachedY = y1
            cachedTile
        }
        if (baseTile != null) {
            val stream = ByteArrayOutputStream()
            val bitmap = BitmapFactory.decodeByteArray(baseTile, 0, baseTile.size) ?: return tile

            val cropWidth = bitmap.width / zoomFactor
            val cropHeight = bitmap.height / zoomFactor

            val resizedBitmap = Bitmap.createBitmap(bitmap, cropXFactor * cropWidth, cropYFactor * cropHeight, cropWidth, cropHeight)
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)

            tile = Tile(cropWidth, cropHeight, stream.toByteArray())
        }
        return tile
    }

    private fun queryTile(x: Int, y: Int, z: Int): ByteArray? {
        val flippedY = Math.pow(2.0, z.toDouble()) - y
        val cursor = database!!.rawQuery( "SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?",
            arrayOf(
                (flippedY.toInt() -1).toString(),
                x.toString(),
                z.toString()
            ))

        if (cursor != null) {
            // On an empty result moveToFirst fails and isAfterLast is true, so null is returned;
            // only the first matching row is used.
            cursor.moveToFirst()
            if (!cursor.isAfterLast) {
                val blob = cursor.getBlob(0)
                cursor.close()
                return blob
            }
            cursor.close()
        }
        return null
    }

    override fun close() {
        database?.close()
        database = null
    }

    private fun hasOpenDatabase(): Boolean {
        return if (database != null) database!!.isOpen else false
    }
}
