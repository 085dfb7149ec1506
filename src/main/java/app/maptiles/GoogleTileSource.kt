/*
 * Builds Google tile URLs, choosing the lyrs letter from the map type and spreading successive
 * requests over four numbered server host names.
 */
package app.maptiles

import java.net.MalformedURLException
import java.net.URL

class GoogleTileSource(private val mapType: GoogleMapType, width: Int, height: Int) : TileUrlProvider(width, height) {
    private var serverIndex = 0
    override fun getTileUrl(x: Int, y: Int, z: Int): URL? {
        var url = when (mapType) {
            GoogleMapType.MAP -> "https://mts$serverIndex.google.com/vt/lyrs=m&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.SATELLITE -> "https://mts$serverIndex.google.com/vt/lyrs=s&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.HYBRID -> "https://mts$serverIndex.google.com/vt/lyrs=y&hl=en&x=$x&y=$y&z=$z"
            GoogleMapType.TERRAIN -> "https://mts$serverIndex.google.com/vt/lyrs=t&hl=en&x=$x&y=$y&z=$z"
        }
        // serverIndex steps 0, 1, 2, 3 and then wraps, so every fifth call reuses the first host.
        // The URL already built keeps the index that was current before the step.
        serverIndex++
        if (serverIndex == 4)
            serverIndex = 0
        try {
            return URL(url)
        } catch (e: MalformedURLException) {
            return null
        }

    }
}
