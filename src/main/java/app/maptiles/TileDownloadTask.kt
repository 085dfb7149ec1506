/*
 * Downloads one tile's bytes off the main thread and reports back to the TileProvider that started
 * it. doInBackground builds the URL and reads the whole response body, returning null when there
 * is no URL or an IOException occurs. onPostExecute stores only non-null results but calls release
 * either way, so each task lowers the provider's pending count once.
 */
package app.maptiles

import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class TileDownloadTask(private val layerProvider: TileProvider, private val urlProvider: TileUrlProvider,
                       private val tileX: Int, private val tileY: Int, private val tileZ: Int) : AsyncTask<Any, Any, ByteArray?>() {
    override fun doInBackground(vararg params: Any): ByteArray? {
        val tileUrl = urlProvider.getTileUrl(tileX, tileY, tileZ) ?: return null
        return download(tileUrl)
    }

    fun download(url: URL): ByteArray? {
        try {
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
            conn.doInput = true
            conn.connect()
            val inputStream = conn.inputStream
            return inputStream.readBytes()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    override fun onPostExecute(result: ByteArray?) {
        if (result != null) {
            layerProvider.store(tileX, tileY, tileZ, result)
        }

        layerProvider.release()
    }
}
