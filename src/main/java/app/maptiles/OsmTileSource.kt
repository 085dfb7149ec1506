/*
 * Builds OpenStreetMap tile URLs in z/x/y path order, moving to the next server letter on each
 * call and logging every requested URL.
 */
package app.maptiles

import android.util.Log
import java.net.MalformedURLException
import java.net.URL

class OsmTileSource(width: Int, height: Int) : TileUrlProvider(width, height) {
    private var nextServer = 0
    private var serverCount = 3

    @Synchronized
    override fun getTileUrl(x: Int, y: Int, z: Int): URL? {
        // Rotates over the a/b/c tile servers; synchronized, as pool threads call it at once
        val server = (nextServer + 97).toChar()
        nextServer++
        if (nextServer == serverCount)
            nextServer = 0
        var url = "https://$server.tile.openstreetmap.org/$z/$x/$y.png"
        Log.e("OSM", "Request Tile ${x},${y},${z}: $url")
        try {
            val serverUrl = URL(url)
            val connection = serverUrl.openConnection()
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0")
            return serverUrl
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            // A malformed URL yields null after the stack trace is printed.
            return null
        }
    }

}
