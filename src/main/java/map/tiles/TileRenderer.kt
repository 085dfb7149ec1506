package map.tiles

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import app.storage.getBlobOrNull
import app.storage.getIntValue
import java.io.ByteArrayOutputStream
import kotlin.math.pow

object TileRenderer {
    fun composeTiles(x: Int, y: Int, z: Int, zd: Int, tiles: ArrayList<Tile>): ByteArray {
        // With no tiles nothing is drawn and an empty array is returned.
        if (tiles.isEmpty()) return ByteArray(0)

        // zd levels deeper gives a 2^zd square of child tiles. For example, zd = 2 gives a 4 x 4
        // block per output tile.
        val scaleFactor = 2.0.pow(zd.toDouble()).toInt()
        // Every child is assumed to be the same size as the first. Missing children leave their
        // cell undrawn.
        val tileSize = tiles[0].bitmap!!.width

        // Create a bitmap for the zoomed-out tile
        val workingBitmap = Bitmap.createBitmap(
            tileSize * scaleFactor,
            tileSize * scaleFactor,
            tiles[0].bitmap!!.config
        )
        val canvas = Canvas(workingBitmap)

        // Draw each tile onto the working bitmap
        for (tile in tiles) {
            // This is the child's offset inside its block. With x = 3, zd = 1 and column 7: (7 -
            // 6) * 256 = 256 px.
            val dx = (tile.column - x * scaleFactor) * tileSize
            val dy = (tile.row - y * scaleFactor) * tileSize
            canvas.drawBitmap(tile.bitmap!!, dx.toFloat(), dy.toFloat(), null)
        }

        // Convert the working bitmap to byte array
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument is ignored.
        workingBitmap.compress(Bitmap.CompressFormat.PNG, 0, out)
        return out.toByteArray()
    }


    fun renderTile(tileDb: SQLiteDatabase, x: Int, y: Int, z: Int, zd: Int): ByteArray {
        // Calculate MBTiles tile coordinates
        // Pre-fetch the required tile range
        val scaleFactor = 2.0.pow(zd.toDouble()).toInt()
        // The ranges are inclusive. With x = 3 and zd = 1, columns 6..7 are loaded.
        val xStartTile = x * scaleFactor
        val yStartTile = y * scaleFactor
        val xEndTile = xStartTile + scaleFactor - 1
        val yEndTile = yStartTile + scaleFactor - 1

        // Load tiles in bulk
        val tiles = loadTiles(tileDb, xStartTile, yStartTile, xEndTile, yEndTile, z + zd)
        // Compose the final tile using the pre-fetched tiles
        return composeTiles(x, y, z, zd, tiles)
    }

    fun loadTiles(tileDb: SQLiteDatabase, x1: Int, y1: Int, x2: Int, y2: Int, z: Int): ArrayList<Tile> {
        val scaleFactor = 2.0.pow(z.toDouble())

        val topRow = y1.toDouble()
        val bottomRow = y2.toDouble()
        val tiles = ArrayList<Tile>()

        // MBTiles stores rows bottom-up, so the row range is flipped
        val selectTileSql = "SELECT * FROM tiles WHERE " +
                "tile_row >= ?  AND tile_row <= ?  AND " +
                "tile_column>=? AND tile_column<=? AND " +
                "zoom_level= ?"
        // The bottom-up row is 2^z - 1 - y, so the lower bound comes from y2. With z = 3, y 2..3
        // becomes rows 4..5.
        val queryArgs = arrayOf(
            (scaleFactor - bottomRow).toInt().minus(1).toString(),
            (scaleFactor - topRow).toInt().minus(1).toString(),
            x1.toString(),
            x2.toString(),
            z.toString()
        )

        val cursor = tileDb.rawQuery(selectTileSql, queryArgs)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val tile = Tile()
                    tile.column = cursor.getIntValue("tile_column")
                    // Convert back to a top-down row: 2^z - 1 - tile_row.
                    tile.row = (scaleFactor - cursor.getIntValue("tile_row")).toInt() - 1
                    tile.zoom = z
                    // A row with a null blob, or one that does not decode, is skipped. In a
                    // do-while, continue still reaches moveToNext().
                    val tileBytes = cursor.getBlobOrNull("tile_data") ?: continue
                    tile.bitmap = BitmapFactory.decodeByteArray(tileBytes, 0, tileBytes.size) ?: continue
                    tiles.add(tile)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        return tiles
    }


}
