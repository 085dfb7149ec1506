/*
 * Base for turning tile coordinates into a request URL, carrying the pixel size a subclass may
 * request.
 */
package app.maptiles

import java.net.URL

abstract class TileUrlProvider(private val width: Int, private val height: Int) {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?

    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }
}
