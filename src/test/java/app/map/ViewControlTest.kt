/*
 * Exercises ViewControl on a view given a 1000 by 800 layout with no parent. It checks the
 * conversion between pixels and latitude/longitude, zoom stepping and the upper zoom limit, and
 * fitting a bounding box. Each test sets the zoom and camera target, or the bounds, and then reads
 * positions or bounds back to check that the conversions agree.
 */
package app.map

import app.geo.BoundingBox
import app.geo.LatLng
import np.com.softwel.nwash_wq.cad.ViewControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewControlTest {
    private lateinit var view: ViewControl

    @Before
    fun setUp() {
        view = ViewControl(RuntimeEnvironment.getApplication())
        // The layout gives the view its size, which puts the center pixel at (500, 400); the tests
        // expect the camera target there.
        view.layout(0, 0, 1000, 800)
    }

    @Test
    fun tapPositionIsTheLatLonUnderThePixel() {
        view.mapZoomLevelF = 15f
        view.cameraTarget = LatLng(27.7, 85.3)
        val center = view.toLatLng(500f, 400f)
        assertEquals(27.7, center.lat, 1e-9)
        assertEquals(85.3, center.lon, 1e-9)
        // one 256 px tile spans 360 / 2^15 degrees of longitude at zoom 15
        val east = view.toLatLng(756f, 400f)
        assertEquals(360.0 / 32768, east.lon - 85.3, 1e-9)
        val north = view.toLatLng(500f, 144f)
        assertTrue(north.lat > 27.7)
        // Converting the northern point back must land on the same pixel, so toScreen undoes
        // toLatLng at this zoom.
        val back = view.toScreen(north)
        assertEquals(500f, back.x, 1e-3f)
        assertEquals(144f, back.y, 1e-3f)
    }

    @Test
    fun zoomStepsAndLimits() {
        view.mapZoomLevelF = 10f
        view.zoomIn()
        assertEquals(11f, view.mapZoomLevelF, 1e-4f)
        view.zoomOut()
        view.zoomOut()
        assertEquals(9f, view.mapZoomLevelF, 1e-4f)
        view.mapZoomLevelF = 40f
        // Writing 40 reads back as 22, so the setter clamps the zoom to at most 22.
        assertEquals(22f, view.mapZoomLevelF, 1e-4f)
    }

    @Test
    fun settingBoundsFitsTheBoxInTheView() {
        val box = BoundingBox(LatLng(26.0, 80.0), LatLng(30.666, 88.333))
        view.latLngBounds = box
        val shown = view.latLngBounds
        assertTrue(shown.southWest.lat <= 26.0 && shown.southWest.lon <= 80.0)
        assertTrue(shown.northEast.lat >= 30.666 && shown.northEast.lon >= 88.333)
        // the box fills the view: one zoom level more would cut it
        view.mapZoomLevelF += 1f
        val closer = view.latLngBounds
        // Either edge falling inside the box shows that the closer view no longer holds all of it.
        assertTrue(closer.southWest.lon > 80.0 || closer.northEast.lat < 30.666)
    }
}
