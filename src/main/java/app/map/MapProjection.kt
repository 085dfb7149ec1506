/*
 * Runs the measure tool. Each mode change clears the vertices. Every added vertex triggers redraw,
 * which rewrites the label and replaces all MEAS-tagged overlays in the map controller's lists
 * before invalidating its view. measurement computes length or area from the same vertex list.
 */
package app.map

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.geo.LatLng
import app.geo.projection.GeoMath
import app.storage.AppUtils
import app.storage.UnitFormatter

/**
 * The measure tool. Its buttons start (or stop) measuring a length or an area; each long press on
 * the map adds a vertex, and the label shows the length of the path or the area it encloses.
 * The vertices are markers tagged "MEAS||<index>", the path a line or polygon tagged "MEAS".
 */
class MapProjection(
    private val btnLength: ImageButton,
    private val btnArea: ImageButton,
    private val label: TextView,
) {
    /**
     * Changes only through toggle, which also recolours the buttons and clears the vertices.
     */
    var measureMode: MeasureMode = MeasureMode.NONE
        private set
    val points = ArrayList<LatLng>()

    init {
        btnLength.setOnClickListener { toggle(MeasureMode.LENGTH) }
        btnArea.setOnClickListener { toggle(MeasureMode.AREA) }
        label.visibility = View.GONE
    }

    private fun toggle(mode: MeasureMode) {
        // Pressing the active button turns measuring off; pressing the other switches: LENGTH then
        // AREA gives AREA, AREA then AREA gives NONE.
        measureMode = if (measureMode == mode) MeasureMode.NONE else mode
        btnLength.setColorFilter(if (measureMode == MeasureMode.LENGTH) ACTIVE else Color.TRANSPARENT)
        btnArea.setColorFilter(if (measureMode == MeasureMode.AREA) ACTIVE else Color.TRANSPARENT)
        clearMeasure()
    }

    /** Adds a vertex at a long-pressed position while measuring. */
    fun updatePosition(position: LatLng) {
        // Long presses while not measuring add nothing.
        if (measureMode == MeasureMode.NONE) return
        points.add(position)
        redraw()
    }

    fun clearMeasure() {
        points.clear()
        redraw()
    }

    /** Leaves the measure mode, e.g. after settings (units) changed. */
    fun reset() {
        // Toggling the active mode with itself sets NONE.
        if (measureMode != MeasureMode.NONE) toggle(measureMode)
    }

    /** The measured length (metres) or area (square metres) of the current vertices. */
    fun measurement(): Double =
        if (measureMode == MeasureMode.AREA) GeoMath.area(points) else GeoMath.length(points)

    private fun redraw() {
        label.visibility = if (measureMode == MeasureMode.NONE) View.GONE else View.VISIBLE
        label.text = when (measureMode) {
            MeasureMode.NONE -> ""
            MeasureMode.LENGTH -> UnitFormatter.formatDistance(measurement())
            MeasureMode.AREA -> UnitFormatter.formatArea(measurement())
        }
        // Without a map controller only the label updates.
        val controller = AppUtils.getMapLayer() ?: return
        // startsWith("MEAS") removes both the path and every "MEAS||i" vertex.
        controller.markers.removeAll { it.tag.startsWith("MEAS") }
        controller.polylines.removeAll { it.tag.startsWith("MEAS") }
        controller.polygons.removeAll { it.tag.startsWith("MEAS") }
        // An area needs three vertices for a polygon; with two, even in AREA mode, a line is
        // drawn, and with one only its marker.
        if (measureMode == MeasureMode.AREA && points.size > 2) {
            controller.polygons.add(PolygonOverlay(ArrayList(points), ACTIVE, Color.argb(60, 255, 87, 34), 2f, "MEAS"))
        } else if (points.size > 1) {
            controller.polylines.add(PolylineOverlay(ArrayList(points), ACTIVE, 2f, "MEAS"))
        }
        points.forEachIndexed { i, p ->
            controller.markers.add(MarkerOverlay(MarkerOptions().setPosition(p).setDraggable(true), "MEAS||$i"))
        }
        controller.cadControl.invalidate()
    }

    companion object {
        private val ACTIVE = Color.rgb(255, 87, 34)
    }
}
