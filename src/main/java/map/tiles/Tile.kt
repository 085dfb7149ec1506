/*
 * Represents one map tile at a column, row and zoom. The world is a square running from -worldSize
 * to +worldSize on each axis. toBounds turns the tile indices into that square's world rectangle.
 * draw maps the rectangle to the screen through the view transform and stretches the bitmap to
 * fill it. Tiles sort by zoom, then column, then row.
 */
package map.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import geometry.DoubleRect
import np.com.softwel.nwash_wq.cad.ViewControl
import projection.MapConstants
import kotlin.math.pow

class Tile(var column: Int, var row: Int, var zoom: Int) : Comparable<Tile> {
    constructor() : this(0, 0, 0)

    constructor(column: Int, row: Int, zoom: Int, data: ByteArray) : this(
        column,
        row,
        zoom
    ) {
        // decodeByteArray returns null for data it cannot decode, so the bitmap stays null and
        // draw does nothing.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    val tileSize: Double
        get() {
            val worldSize = Companion.worldSize
            // Each zoom step halves the edge: at zoom 0 one tile spans 2·worldSize, and at zoom 1
            // it spans worldSize.
            return 2.0 * worldSize / 2.0.pow(zoom.toDouble())
        }

    var bitmap: Bitmap? = null
    fun draw(canvas: Canvas, viewControl: ViewControl) {
        val bounds = viewControl.transform.worldToScreen(toBounds())
        // Tiles without a bitmap are skipped, even though the bounds are already computed.
        if (bitmap == null) return
        val bw = bitmap!!.width
        val bh = bitmap!!.height
        val srcRect = Rect(0, 0, bw, bh)
        val dstRect = RectF(
            bounds.left().toFloat(),
            bounds.top().toFloat(),
            bounds.right().toFloat(),
            bounds.bottom().toFloat()
        )
        canvas.drawBitmap(bitmap!!, srcRect, dstRect, paint)
    }

    override fun compareTo(other: Tile): Int {
        // The zoom term outweighs the others, so zoom decides first, then column, then row.
        return (1000 * 1000 * zoom.compareTo(other.zoom)
                + 1000 * column.compareTo(other.column)
                + row.compareTo(other.row))
    }

    fun toBounds(): DoubleRect {
        val mapSize = worldSize
        // Row 0 is the northern edge and rows grow southward. For example, at zoom 1 the tile at
        // column 0, row 0 spans west=-worldSize, north=worldSize, east=0 and south=0.
        val west = column * tileSize - mapSize
        val north = mapSize - row * tileSize
        val east = west + tileSize
        val south = north - tileSize
        return DoubleRect(west, south, east, north)
    }

    companion object {
        /**
         * One Paint object is shared by every tile's draw call.
         */
        private val paint = Paint()
        private val INVALID = Tile(-1, -1, -1)
        private val WORLD_SIZE = MapConstants.originShift()


        val worldSize: Double
            get() = WORLD_SIZE
    }
}
