/*
 * Drives MapProjection's area measurement through its real buttons and label. A click on the area
 * button starts measuring, and each later updatePosition adds a vertex. measurement() then returns
 * the area of the polygon, and the label shows that area formatted by UnitFormatter. A second
 * click on the same button ends measuring, hides the label and drops the collected points.
 */
package app.map

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.geo.LatLng
import app.storage.UnitFormatter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapProjectionTest {
    private lateinit var length: ImageButton
    private lateinit var area: ImageButton
    private lateinit var label: TextView
    private lateinit var tool: MapProjection

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        length = ImageButton(context)
        area = ImageButton(context)
        label = TextView(context)
        // The three views are real widgets on the Robolectric application, so performClick runs
        // whatever listeners MapProjection has set on them.
        tool = MapProjection(length, area, label)
    }

    @Test
    fun measuresTheAreaOfThePressedPolygon() {
        tool.updatePosition(LatLng(0.0, 0.0)) // not measuring yet: ignored
        assertEquals(0, tool.points.size)
        area.performClick()
        tool.updatePosition(LatLng(0.0, 0.0))
        tool.updatePosition(LatLng(0.0, 0.01))
        // Two vertices enclose no area, so the measurement stays at exactly zero until a third
        // point arrives.
        assertEquals(0.0, tool.measurement(), 0.0)
        tool.updatePosition(LatLng(0.01, 0.01))
        tool.updatePosition(LatLng(0.01, 0.0))
        // a square of 0.01 degrees at the equator: about 1112 m on each side
        assertEquals(1.2364e6, tool.measurement(), 1e3)
        assertEquals(UnitFormatter.formatArea(tool.measurement()), label.text.toString())
        area.performClick()
        assertEquals(MeasureMode.NONE, tool.measureMode)
        assertEquals(View.GONE, label.visibility)
        assertEquals(0, tool.points.size)
    }
}
