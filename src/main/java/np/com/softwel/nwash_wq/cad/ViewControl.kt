/*
 * Keeps the camera as a Web Mercator centre plus a metres-per-pixel resolution in Transform, and
 * derives the zoom level, the visible bounds and all screen/world conversions from them. Every
 * camera change goes through refresh, which asks each visible TileSet for the tiles now on screen,
 * tells the listener the bounds moved and schedules onDraw. onDraw paints the grey background,
 * then the tile layers bottom first, then the controller's entities. Touch input goes either to a
 * marker drag or to the scale and gesture detectors. Nothing is requested or fitted until
 * onSizeChanged gives the Transform its size, and bounds set before that are kept and fitted then.
 */
package np.com.softwel.nwash_wq.cad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.geo.BoundingBox
import app.geo.LatLng
import app.geo.UtmPoint
import app.map.MapController
import app.map.MapEntity
import app.map.MarkerOverlay
import app.maptiles.BingMapProvider
import app.maptiles.GoogleMapProvider
import app.maptiles.OsmProvider
import app.maptiles.TileProvider
import app.geo.projection.UtmProjection
import geometry.DoubleRect
import map.tiles.Tile
import projection.MapConstants
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * The map view: holds the camera, draws the background tile provider that the controller's
 * backgroundMapType selects and the controller's overlays on a Canvas in Web Mercator, and turns
 * taps, long presses, drags and pinches into camera moves and MapListener calls.
 */
class ViewControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** What the map reports to its controller. Positions are given in UTM, as the CAD tools use them. */
    interface MapListener {
        fun onMapLongPress(point: UtmPoint): Boolean
        fun onMarkerMoved(marker: MarkerOverlay)
        fun onBoundsChanged()
        fun onClusterTapped(entities: ArrayList<MapEntity>, position: UtmPoint): Boolean
    }

    /** World (Web Mercator metres, y to the north) to screen (pixels, y down) and back. */
    class Transform {
        var centerX = 0.0
        var centerY = 0.0
        /** Metres per pixel. */
        var resolution = 1.0
        var width = 0
        var height = 0

        /**
         * Example: with width 1000, centerX 0 and resolution 2, world x 200 lands at 200 / 2 + 500
         * = 600 px, and toWorldX(600.0) gives 200 back.
         */
        fun toScreenX(x: Double): Double = (x - centerX) / resolution + width / 2.0
        fun toScreenY(y: Double): Double = height / 2.0 - (y - centerY) / resolution
        fun toWorldX(px: Double): Double = centerX + (px - width / 2.0) * resolution
        fun toWorldY(py: Double): Double = centerY + (height / 2.0 - py) * resolution

        fun worldToScreen(r: DoubleRect): DoubleRect =
            DoubleRect(toScreenX(r.left()), toScreenY(r.bottom()), toScreenX(r.right()), toScreenY(r.top()))
    }

    /**
     * Its width and height are copied in onSizeChanged and stay 0 until then.
     */
    val transform = Transform()
    private var listener: MapListener? = null
    private var controller: MapController? = null
    /**
     * Holds bounds set while the view had no size; onSizeChanged fits them once and then clears
     * this field.
     */
    private var pendingBounds: BoundingBox? = null
    private val density = resources.displayMetrics.density
    /** Screen size of a 256 px tile, so tiles keep their size in dp on dense screens. */
    private val tilePixels = 256.0 * density

    /** The tiles shown of each provider (the background map and the overlay layers). */
    private val tileSets = HashMap<TileProvider, TileSet>()

    /**
     * Zoom z means the world width 2·originShift spans tilePixels·2^z screen pixels, and the
     * getter inverts the setter's formula. Example at density 2: tilePixels is 512, so at z 1 the
     * world is 1024 px wide. The setter clamps to MIN_ZOOM..MAX_ZOOM and does not refresh.
     */
    var mapZoomLevelF: Float
        get() = log2(2 * MapConstants.originShift() / (tilePixels * transform.resolution)).toFloat()
        set(value) {
            val z = value.coerceIn(MIN_ZOOM, MAX_ZOOM)
            transform.resolution = 2 * MapConstants.originShift() / (tilePixels * 2.0.pow(z.toDouble()))
        }

    /**
     * Moves only the centre and leaves the resolution, so the zoom is kept.
     */
    var cameraTarget: LatLng
        get() = LatLng(yToLat(transform.centerY), xToLon(transform.centerX))
        set(value) {
            transform.centerX = lonToX(value.lon)
            transform.centerY = latToY(value.lat)
            refresh()
        }

    /** The visible area; setting it fits the camera to the box (after layout if the view has no size yet). */
    var latLngBounds: BoundingBox
        get() = BoundingBox(
            LatLng(yToLat(transform.toWorldY(transform.height.toDouble())), xToLon(transform.toWorldX(0.0))),
            LatLng(yToLat(transform.toWorldY(0.0)), xToLon(transform.toWorldX(transform.width.toDouble()))),
        )
        set(value) {
            // Without a size the centre is still set now, but fitBounds skips the zoom;
            // onSizeChanged later fits the stored box again with the real size.
            if (width == 0 || height == 0) {
                pendingBounds = value
            }
            fitBounds(value)
        }

    fun setListener(l: MapListener) {
        listener = l
    }

    fun attachController(c: MapController) {
        controller = c
        refresh()
    }

    fun zoomIn() {
        mapZoomLevelF += 1f
        refresh()
    }

    fun zoomOut() {
        mapZoomLevelF -= 1f
        refresh()
    }

    /** Requests the tiles now in view and redraws; the listener hears of the new bounds. */
    fun refresh() {
        requestTiles()
        // Bounds are reported only once the view has a size, because before layout the Transform
        // has no width or height to derive them from.
        if (width > 0 && height > 0) listener?.onBoundsChanged()
        invalidate()
    }

    fun toScreen(p: LatLng): PointF =
        PointF(transform.toScreenX(lonToX(p.lon)).toFloat(), transform.toScreenY(latToY(p.lat)).toFloat())

    fun toLatLng(px: Float, py: Float): LatLng =
        LatLng(yToLat(transform.toWorldY(py.toDouble())), xToLon(transform.toWorldX(px.toDouble())))

    /**
     * Centres on the box's Mercator midpoint, then picks the resolution that fits both the box's
     * width and its height inside the view, less FIT_PADDING dp on each side.
     */
    private fun fitBounds(b: BoundingBox) {
        val x1 = lonToX(b.southWest.lon)
        val x2 = lonToX(b.northEast.lon)
        val y1 = latToY(b.southWest.lat)
        val y2 = latToY(b.northEast.lat)
        transform.centerX = (x1 + x2) / 2
        transform.centerY = (y1 + y2) / 2
        val w = max(width - 2 * FIT_PADDING * density, 1f)
        val h = max(height - 2 * FIT_PADDING * density, 1f)
        if (width > 0 && height > 0) {
            // Taking the larger of the two metres-per-pixel values fits both axes. The 1e-9 floor
            // keeps log2 finite for a zero-size box, which then gets MAX_FIT_ZOOM. Example: a 1000
            // m wide box in a 1080 px view at density 3 gives w = 984 and about 1.02 m per pixel.
            val res = max(max((x2 - x1) / w, (y2 - y1) / h), 1e-9)
            mapZoomLevelF = min(log2(2 * MapConstants.originShift() / (tilePixels * res)).toFloat(), MAX_FIT_ZOOM)
        }
        refresh()
    }

    /**
     * The pending box is taken first, so bounds set before layout win over the current camera.
     * Both branches end in refresh, which requests the tiles for the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        transform.width = w
        transform.height = h
        val b = pendingBounds
        pendingBounds = null
        if (b != null) fitBounds(b) else refresh()
    }

    // ---- tiles ----

    /** The loaded tiles of one provider, least recently used first, and the ones asked for. */
    private inner class TileSet(val provider: TileProvider) : TileProvider.TileProviderListener {
        /**
         * The map is access-ordered, so get and put move a tile to the end, and removeEldestEntry
         * drops the least recently used tile once more than 160 are held.
         */
        val tiles = object : LinkedHashMap<String, Tile>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Tile>?): Boolean = size > 160
        }
        /**
         * Holds the keys already asked of the provider, so a tile still in flight is not requested
         * again on every refresh.
         */
        val requested = HashSet<String>()

        init {
            provider.listener = this
        }

        /**
         * Rounds the fractional camera zoom, then caps it at the provider's maxZoom, so zooming
         * past that limit keeps using maxZoom tiles.
         */
        fun zoom(): Int = mapZoomLevelF.roundToInt().coerceIn(0, provider.maxZoom)

        fun request() {
            if (width == 0 || height == 0) return
            val z = zoom()
            // There are n tiles per axis at zoom z, each size metres wide. Columns count from the
            // west edge at -s and rows from the north edge at +s. Example: at z 1, n is 2 and size
            // equals s, so world x 0 falls in column 1.
            val n = 1 shl z
            val s = MapConstants.originShift()
            val size = 2 * s / n
            val x0 = max(0, floor((transform.toWorldX(0.0) + s) / size).toInt())
            val x1 = min(n - 1, floor((transform.toWorldX(width.toDouble()) + s) / size).toInt())
            val y0 = max(0, floor((s - transform.toWorldY(0.0)) / size).toInt())
            val y1 = min(n - 1, floor((s - transform.toWorldY(height.toDouble())) / size).toInt())
            for (x in x0..x1) for (y in y0..y1) {
                val key = "$z/$x/$y"
                // containsKey stops a loaded tile from being fetched again, and requested.add
                // returns false for a key that is already pending.
                if (tiles.containsKey(key) || !requested.add(key)) continue
                provider.request(x, y, z)
            }
        }

        fun draw(canvas: Canvas, alpha: Int) {
            val z = zoom()
            // A translucent layer is drawn into an offscreen layer so the whole layer fades by
            // alpha; a fully opaque one skips that extra buffer.
            val layer = if (alpha < 255) canvas.saveLayerAlpha(null, alpha) else -1
            // Only tiles at the current rounded zoom are drawn; tiles at other zooms stay cached
            // in case that zoom comes back.
            for (t in tiles.values.toList()) if (t.zoom == z) t.draw(canvas, this@ViewControl)
            if (layer >= 0) canvas.restoreToCount(layer)
        }

        override fun onTileLoaded(x: Int, y: Int, z: Int, data: ByteArray) {
            // post moves the work onto the view's thread, where the tile map is updated and
            // invalidate is called. A tile without a bitmap is not stored, and its key stays in
            // requested.
            post {
                val tile = Tile(x, y, z, data)
                if (tile.bitmap != null) tiles["$z/$x/$y"] = tile
                invalidate()
            }
        }

        override fun onIdle() {
            // Keeps only keys that have loaded, so a request that never produced a tile can be
            // made again by the next refresh.
            post { requested.retainAll(tiles.keys) }
        }
    }

    private fun tileSet(provider: TileProvider): TileSet = tileSets.getOrPut(provider) { TileSet(provider) }

    private fun backgroundProvider(): TileProvider? {
        val c = controller ?: return null
        // A background type that matches none of these leaves only the grey background under the
        // overlays.
        return when (c.backgroundMapType) {
            BingMapProvider.aerialId -> c.bingAerialProvider
            BingMapProvider.roadId -> c.bingRoadProvider
            GoogleMapProvider.mapId -> c.googleMapProvider
            GoogleMapProvider.satelliteId -> c.googleSatelliteProvider
            GoogleMapProvider.hybridId -> c.googleHybridProvider
            GoogleMapProvider.terrainId -> c.googleTerrainProvider
            OsmProvider.osmId -> c.osmProvider
            else -> null
        }
    }

    /** The visible tile layers, bottom first: the background map, then the overlay layers. */
    private fun visibleTileSets(): List<Pair<TileSet, Int>> {
        val c = controller ?: return emptyList()
        val ret = ArrayList<Pair<TileSet, Int>>()
        backgroundProvider()?.let { ret.add(Pair(tileSet(it), 255)) }
        for (entry in c.overlayLayers) {
            val provider = entry.provider ?: continue
            // Hidden layers and layers without a provider are skipped. Opacity 0..1 becomes an
            // alpha of 0..255, so 0.5 gives 127.
            if (entry.isVisible()) ret.add(Pair(tileSet(provider), (entry.getOpacity() * 255).toInt().coerceIn(0, 255)))
        }
        return ret
    }

    private fun requestTiles() {
        for ((set, _) in visibleTileSets()) set.request()
    }

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The order of these calls is the stacking order: background colour, then the tile layers
        // with the background map first, then the entities.
        canvas.drawColor(BACKGROUND)
        for ((set, alpha) in visibleTileSets()) set.draw(canvas, alpha)
        val c = controller ?: return
        for (e in entities(c)) e.draw(canvas, this)
    }

    /** Everything drawn over the tiles, bottom first: polygons, lines, markers. */
    private fun entities(c: MapController): List<MapEntity> =
        c.savedPolygons + c.polygons + c.savedPolylines + c.polylines + c.savedMarkers + c.markers

    // ---- touch ----

    private var dragged: MarkerOverlay? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // onDown must return true for the detector to deliver the scroll, tap and long-press
        // events that follow.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // A scroll within the same gesture as a marker drag leaves the map still.
            if (dragged != null) return true
            // dx and dy are the finger's movement since the last event, reversed, so a positive dx
            // moves the centre east. y is subtracted because screen y grows downward.
            transform.centerX += dx * transform.resolution
            transform.centerY -= dy * transform.resolution
            refresh()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomIn()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap on a marker is that marker alone (the topmost); lines and polygons count
            // where no marker is hit.
            val hits = hitTest(e.x, e.y)
            val marker = hits.lastOrNull { it is MarkerOverlay }
            if (hits.isEmpty()) return false
            // Returns false when nothing was hit or when the listener does not handle the tap.
            // Without a marker, the listener receives every hit line and polygon in drawing order.
            return listener?.onClusterTapped(if (marker != null) arrayListOf(marker) else hits, utmAt(e.x, e.y)) ?: false
        }

        override fun onLongPress(e: MotionEvent) {
            // Only a draggable marker starts a drag. From then on, onTouchEvent feeds it the moves
            // until the finger lifts, and no map long-press is reported.
            val marker = hitTest(e.x, e.y).lastOrNull { it is MarkerOverlay && it.draggable } as MarkerOverlay?
            if (marker != null) {
                dragged = marker
                return
            }
            listener?.onMapLongPress(utmAt(e.x, e.y))
            invalidate()
        }
    })

    private val scaling = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // keep the world point under the focus where it is
            val fx = transform.toWorldX(detector.focusX.toDouble())
            val fy = transform.toWorldY(detector.focusY.toDouble())
            // log2 turns the pinch ratio into zoom levels, so a scale factor of 2 adds one level.
            mapZoomLevelF += log2(detector.scaleFactor)
            // Solves toWorldX(focusX) = fx for the centre using the new resolution, and the same
            // for y with the sign flipped.
            transform.centerX = fx - (detector.focusX - width / 2.0) * transform.resolution
            transform.centerY = fy + (detector.focusY - height / 2.0) * transform.resolution
            refresh()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An active drag takes every event and bypasses both detectors. CANCEL ends the drag
        // without calling onMarkerMoved, leaving the marker where the last move put it.
        val marker = dragged
        if (marker != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    marker.position = toLatLng(event.x, event.y)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    dragged = null
                    marker.position = toLatLng(event.x, event.y)
                    listener?.onMarkerMoved(marker)
                }
                MotionEvent.ACTION_CANCEL -> dragged = null
            }
            return true
        }
        // The scale detector always sees the events, but the gesture detector only sees them while
        // no pinch is in progress, so a two-finger pinch does not also pan or tap.
        scaling.onTouchEvent(event)
        if (!scaling.isInProgress) gestures.onTouchEvent(event)
        return true
    }

    /** The entities under a screen point, in drawing order (the topmost last). */
    fun hitTest(px: Float, py: Float): ArrayList<MapEntity> {
        val c = controller ?: return ArrayList()
        // Converts HIT_TOLERANCE from dp into pixels.
        val tolerance = HIT_TOLERANCE * density
        return ArrayList(entities(c).filter { it.hitTest(this, px, py, tolerance) })
    }

    private fun utmAt(px: Float, py: Float): UtmPoint {
        val p = toLatLng(px, py)
        // Projects into the UTM zone that contains the point's own longitude, so taps on either
        // side of a zone boundary use different zones.
        return UtmProjection.forZone(UtmProjection.zoneOf(p.lon)).project(p)
    }

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 22f
        private const val MAX_FIT_ZOOM = 19f
        private const val FIT_PADDING = 16f
        private const val HIT_TOLERANCE = 16f
        private val BACKGROUND = Color.rgb(238, 238, 238)
        private const val MAX_LAT = 85.05112878

        /**
         * Maps -180..180 degrees linearly onto -originShift..originShift metres.
         */
        fun lonToX(lon: Double): Double = lon * MapConstants.originShift() / 180.0

        fun latToY(lat: Double): Double {
            // Clamping keeps tan finite at the poles and keeps y within about ±originShift, which
            // makes the Mercator world square.
            val l = lat.coerceIn(-MAX_LAT, MAX_LAT)
            return ln(tan((90.0 + l) * PI / 360.0)) * MapConstants.originShift() / PI
        }

        fun xToLon(x: Double): Double = x / MapConstants.originShift() * 180.0

        /**
         * Inverse of latToY; any y maps back into the open range of -90..90 degrees.
         */
        fun yToLat(y: Double): Double = 180.0 / PI * (2 * atan(exp(y / MapConstants.originShift() * PI)) - PI / 2)
    }
}
