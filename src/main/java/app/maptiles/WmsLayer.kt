/*
 * Serves tiles for one layer of a WMS server, using the same cache-then-download flow,
 * pending-task count and idle signal as the MBTiles layer, with a cache file ending in .tiles. Its
 * URL provider turns each XYZ tile into a GetMap request. It computes the tile's corners in WGS84
 * from Web Mercator tile math and reprojects them when the layer uses another CRS. It then writes
 * them into BBOX in the axis order the server's WMS version expects. Layer details and the
 * projection come from the server's capabilities, fetched on the first URL request and kept
 * afterwards.
 */
package app.maptiles

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import app.storage.DensityUtil
import app.storage.ProjectionHelper
import app.wms.WmsCapabilities
import app.wms.WmsLayerInfo
import map.tiles.TileDbHelper
import mil.nga.proj.Projection
import mil.nga.proj.ProjectionFactory
import mil.nga.proj.ProjectionTransform
import np.com.softwel.nwash_wq.App
import org.locationtech.proj4j.ProjCoordinate
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.atan
import kotlin.math.sinh

class WmsLayer(layerID: String, url: String, wmsName: String, cache: Boolean) : TileProvider() {
    private var tileCache: SqliteTileCache
    private val layerId: String
    private val cacheEnabled: Boolean
    private var tileSize = 256
    private var pendingTasks = 0
    private var zoomLevel = 0
    private val urlProvider: WmsUrlProvider

    init {
        cacheEnabled = cache
        layerId = layerID
        val cachePath = getCachePath()
        if (!File(cachePath).exists()) {
            val dbHelper = TileDbHelper(App.AppContext, cachePath)
            val db = dbHelper.writableDatabase
            db.close()
        }
        tileCache = SqliteTileCache(File(cachePath), 21)
        // Gives a tile size of 256 or 512 by density, which becomes the WIDTH and HEIGHT of each
        // GetMap request.
        zoomLevel = Math.min((Math.log(DensityUtil.getDensity().toDouble()) / Math.log(2.0)).toInt(), 1)
        tileSize = (256.0 * Math.pow(2.0, zoomLevel.toDouble())).toInt()
        urlProvider = WmsUrlProvider(url, wmsName, tileSize, tileSize)
    }

    override fun release() {
        pendingTasks--
        if (pendingTasks == 0) {
            listener?.onIdle()
        }
    }

    override fun store(x: Int, y: Int, z: Int, data: ByteArray) {
        if (cacheEnabled) {
            tileCache.putTile(x, y, z, data)
        }
        listener?.onTileLoaded(x, y, z, data)
    }

    override fun request(x: Int, y: Int, z: Int) {
        // Cache hits go straight to the listener without counting a pending task.
        if (cacheEnabled) {
            val tile = tileCache.getTile(x, y, z)
            if (tile != TileSource.EMPTY_TILE.getEmptyTile()) {
                listener?.onTileLoaded(x, y, z, tile.data!!)
                return
            }
        }
        synchronized(this) {
            val task = TileDownloadTask(this, urlProvider, x, y, z)
            pendingTasks++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun clearCache() {
        val cachePath = getCachePath()
        val file = File(cachePath)
        tileCache.close()
        if (file.exists()) {
            // Deletes the cache file and recreates an empty schema in its place, then reopens it.
            file.delete()
        }
        val dbHelper = TileDbHelper(App.AppContext, cachePath)
        val db = dbHelper.writableDatabase
        db.close()
        tileCache = SqliteTileCache(file, 21)
    }

    override fun close() {
        tileCache.close()
    }

    fun getCachePath(): String {
        return App.AppContext.cacheDir.absolutePath + "/" + layerId + "" + ".tiles"
    }

    /**
     * The reported maximum is 24 while the cache keeps 21, so cached tiles at zoom 22 to 24 are
     * cut from zoom-21 tiles.
     */
    override val maxZoom: Int get() {
        return 24
    }

    private class WmsUrlProvider(private val baseUrl: String, private val wmsLayer: String, width: Int, height: Int) : TileUrlProvider(width, height) {
        private var layerInfo: WmsLayerInfo? = null
        private val crsVersion: Version
        private var projection: Projection? = null
        private var projectionTransform: ProjectionTransform? = null

        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            loadLayerInfo()
            // Null when the capabilities could not be loaded, so the download task finishes
            // without storing anything.
            val layer = layerInfo ?: return null
            val srid = layer.srid
            val format = if (layer.format == null) "png" else layer.format
            // Corners come from inverse Web Mercator tile math: (lon1, lat1) is the north-west
            // corner and (lon2, lat2) the south-east. For z=1, x=0, y=0 this gives longitude -180
            // to 0 and latitude 0 to about 85.05.
            val z2 = Math.pow(2.0, zoom.toDouble())
            val lon1 = x / z2 * 360.0 - 180
            val lat1 = atan(sinh(Math.PI * (1 - 2 * y / z2))) * 180.0 / Math.PI
            val lon2 = (x + 1) / z2 * 360.0 - 180
            val lat2 = atan(sinh(Math.PI * (1 - 2 * (y + 1) / z2))) * 180.0 / Math.PI
            val version = Version(layer.version)
            val bbox: String

            if (srid == 4326) {
                // From WMS 1.3.0 on, EPSG:4326 takes latitude first
                bbox = if (version < crsVersion) {
                    "$lon1,$lat2,$lon2,$lat1"
                } else {
                    "$lat2,$lon1,$lat1,$lon2"
                }
            } else {
                // Lower-left (lon1, lat2) and upper-right (lon2, lat1) corners go through the
                // EPSG:4326-to-layer transform set in loadLayerInfo, which is assigned together
                // with layerInfo.
                val first = ProjCoordinate(lon1, lat2)
                val second = ProjCoordinate(lon2, lat1)
                val res1 = projectionTransform!!.transform(first)
                val res2 = projectionTransform!!.transform(second)
                // Axes are swapped for version 1.3.0 and later only when
                // ProjectionHelper.isRoundTripAccurate returns true; otherwise x comes first in
                // every version.
                bbox = if (ProjectionHelper.isRoundTripAccurate(projection!!)) {
                    if (version < crsVersion) {
                        res1.x.toString() + "," + res1.y + "," + res2.x + "," + res2.y
                    } else {
                        res1.y.toString() + "," + res1.x + "," + res2.y + "," + res2.x
                    }
                } else {
                    res1.x.toString() + "," + res1.y + "," + res2.x + "," + res2.y
                }
            }

            // WMS before 1.3.0 names the reference system parameter SRS, and later versions name
            // it CRS.
            val crsParameter = if (version < crsVersion) "SRS" else "CRS"
            val uri = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("SERVICE", "WMS")
                    .appendQueryParameter("VERSION", layer.version)
                    .appendQueryParameter("REQUEST", "GetMap")
                    .appendQueryParameter("BBOX", bbox)
                    .appendQueryParameter(crsParameter, "EPSG:$srid")
                    .appendQueryParameter("LAYERS", wmsLayer)
                    .appendQueryParameter("FORMAT", "image/$format")
                    .appendQueryParameter("TRANSPARENT", "true")
                    .appendQueryParameter("WIDTH", getWidth().toString())
                    .appendQueryParameter("HEIGHT", getHeight().toString())
                    .appendQueryParameter("STYLES", "")
                    .build()
            // A malformed URL gives null, so no tile is stored, but the task still calls release.
            var url: URL? = null
            try {
                val uriString = uri.toString()
                Log.e("WMS_URL", uriString)
                url = URL(uriString)
            } catch (e: MalformedURLException) {
            }
            return url
        }

        // Synchronized, so pool threads see the layer info only with its projection set and
        // fetch the capabilities once.
        @Synchronized
        fun loadLayerInfo() {
            // Fills in only after capabilities load; if findLayers returns null, the next call
            // tries again.
            if (layerInfo == null) {
                val availableWmsLayers = WmsCapabilities.findLayers(baseUrl)
                if (availableWmsLayers != null) {
                    // first throws NoSuchElementException when no advertised layer has this name.
                    layerInfo = availableWmsLayers.first { it.name == wmsLayer }
                    val source = ProjectionFactory.getProjection(4326L)
                    val layer = layerInfo
                    // A missing or zero SRID builds a 4326 target projection.
                    var srid = layer?.srid ?: 4326
                    if (srid == 0) srid = 4326
                    val targetProjection = ProjectionFactory.getProjection("EPSG:$srid")
                    projection = targetProjection
                    projectionTransform = source.getTransformation(targetProjection)
                }
            }
        }

        init {
            crsVersion = Version("1.3.0")
        }
    }
}
