/*
 * Builds the download URL for a Bing tile by putting r for road or a for aerial in front of the
 * quadkey for x, y and z. It returns null if the URL cannot be formed.
 */
package app.maptiles

import java.net.MalformedURLException
import java.net.URL

class BingTileSource(private val mapType: BingMapType, width: Int, height: Int) : TileUrlProvider(width, height) {
    override fun getTileUrl(x: Int, y: Int, z: Int): URL? {

        val quadkey = BingMapProvider.quadKey(x, y, z)
        var url = when (mapType) {
            BingMapType.ROAD -> "http://ecn.t3.tiles.virtualearth.net/tiles/r$quadkey.jpeg?g=1"
            BingMapType.AERIAL -> "http://ecn.t3.tiles.virtualearth.net/tiles/a$quadkey.jpeg?g=1"
        }

        try {
            return URL(url)
        } catch (e: MalformedURLException) {
            return null
        }


    }
}
