/*
 * Shows one shapefile or GeoPackage feature in the sidebar: its layer, entity label, record index
 * and attribute rows. It also shows the distance between a position given at creation and each
 * location point that arrives. newInstance parses the marker tag, finds the layer by name and sets
 * the public fields directly, so it has to be called before the view is created. When a nonzero
 * starting latitude is given, the fragment registers with NmeaParser while its view exists.
 * onPointChanged then moves to the UI thread and updateDistance formats either a plain distance or
 * a UTM-based distance, bearing and offsets.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.data.AttributeTable
import app.raster.RasterTileLayer
import app.geo.LatLng
import app.geo.projection.GeoMath
import app.geo.projection.UtmProjection
import app.geopackage.GeoPackageLayer
import app.storage.AppUtils
import app.storage.DensityUtil
import app.storage.UnitFormatter
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R
import kotlin.math.atan2

/**
 * Sidebar panel listing the attributes of a single shapefile (or GeoPackage)
 * feature, plus its distance from the user's current position.
 */
class ShapeFilePropertiesFragment : BaseMapFragment(), LocationListener {

    /**
     * Set only by newInstance. Reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var layer: RasterTileLayer
    /**
     * Key into the layer's attribute tables. It is also appended to the layer name when it is not
     * blank.
     */
    var entityLabel = ""
    var recordIndex = 0
    /**
     * Position passed to newInstance. 0.0 means no position was given, and it controls both
     * listener registration and whether the distance is shown.
     */
    var currentLatitude = 0.0
    var currentLongitude = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shape_file_properties, container, false)
    }

    override fun onDestroyView() {
        // Uses the same condition as onViewCreated, so the listener is removed only when it was
        // added.
        if (currentLatitude != 0.0) {
            NmeaParser.removeListener(this)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (currentLatitude != 0.0) {
            NmeaParser.addListener(this)
        }
        view.findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener { onMaximizeClick(it) }
        val btnMaximize = view.findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btnMaximize)
        view.findViewById<TextView>(ViewIds.txtEntityType)?.text =
            if (layer is GeoPackageLayer) "Geopackage Entity" else "Shapefile Entity"

        // For layer "Roads" and label "Lines", the text is "Roads, Lines". A blank label gives
        // just "Roads".
        val layerName = "${layer.displayName()}${if (entityLabel.isBlank()) "" else ", $entityLabel"}"
        view.findViewById<TextView>(ViewIds.txtLayerName)?.text = getString(R.string.layer_name_label, layerName)
        view.findViewById<TextView>(ViewIds.txtObjectIndex)?.text = getString(R.string.object_index_label, recordIndex)

        view.setOnTouchListener { v, m -> consumeTouch(v, m) }

        // entityLabel must be a key in attributeTables. A missing entry makes this cast throw.
        val attrTabs = layer.attributeTables[entityLabel] as AttributeTable
        // A record index outside the table hides the whole attributes area instead of showing
        // empty rows.
        if (attrTabs.records.size > recordIndex) {
            val columns = attrTabs.columns
            val columnCount = columns.size

            val record = attrTabs.records[recordIndex]
            // One LayoutParams object is shared by every label and value view in the rows below.
            val lParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lParams.setMargins(DensityUtil.dpToPx(5), 0, DensityUtil.dpToPx(5), DensityUtil.dpToPx(5))
            var currColumn: TextView
            var currRecord: TextView
            for (i in 0 until columnCount) {
                try {
                    val cLayout = LinearLayout(context)
                    cLayout.orientation = LinearLayout.HORIZONTAL
                    currColumn = TextView(context)
                    currRecord = TextView(context)
                    currColumn.layoutParams = lParams
                    currRecord.layoutParams = lParams
                    currColumn.text = columns[i]
                    // If the record has fewer values than there are columns, this throws before
                    // the row is added. The catch then skips that column. For example, 3 values
                    // and 5 columns show only the first 3 rows.
                    currRecord.text = "${record[i]}"
                    currColumn.setTextColor(ContextCompat.getColor(requireContext(), R.color.label_color))
                    cLayout.addView(currColumn)
                    cLayout.addView(currRecord)
                    requireView().findViewById<LinearLayout>(ViewIds.attributesLayout).addView(cLayout)
                } catch (e: IndexOutOfBoundsException) {
                    continue
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.attributesLayout).visibility = View.GONE
        }

        view.findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClick(it) }
    }

    override fun onPointChanged(point: GeoPoint) {
        // updateDistance touches views, so it runs on the UI thread, and only while the view exists.
        activity?.runOnUiThread {
            // Points can still arrive after the view is destroyed and before the listener is
            // removed. The null check stops requireView from throwing in that case.
            if (view != null) updateDistance(point)
        }
    }

    override fun onFileReceived(mode: String, interval: Long) {
    }

    override fun onReset() {
    }

    private fun updateDistance(point: GeoPoint) {
        // Without a starting position, the distance line is hidden and nothing is computed.
        if(currentLatitude == 0.0 && currentLongitude == 0.0){
            requireView().findViewById<TextView>(ViewIds.txtDistance).visibility = View.GONE
            return
        }
        val currentLatLng =LatLng(currentLatitude, currentLongitude)
        val thisPointLatLng = LatLng(point.latitude, point.longitude)
        val distance = GeoMath.distance(currentLatLng, thisPointLatLng)

        val strBuffer = StringBuilder()
        // Beyond 20 km, only a rounded straight distance is shown. UTM offsets are used only for
        // nearer points.
        if(distance > 20000.0){
            strBuffer.append("Distance from Current Location: ${UnitFormatter.formatDistanceRounded(distance)}")
        }else {
            // Nearby points: measure distance and bearing in the UTM zone of the point.
            val zone = UtmProjection.zoneOf(point.longitude)
            val proj = UtmProjection.forZone(zone)
            val utm = proj.project(thisPointLatLng)
            val currentUtm = proj.project(currentLatLng)
            val dx = currentUtm.easting - utm.easting
            val dy = currentUtm.northing - utm.northing
            // The vector runs from the received point to the stored position. atan2 takes the east
            // offset first, so the angle is clockwise from grid north. For example, dx=100 and
            // dy=0 give 90°, and dx=-100 and dy=0 give -90°, which becomes 270°.
            var angle = atan2(dx,dy)* 180.0 / Math.PI
            if(angle < 0.0){
                angle += 360.0
            }
            if(angle > 360.0){
                angle -= 360.0
            }
            strBuffer.append("From Current Location:")
            // Here the distance is the length of the projected UTM difference vector, not the
            // value from GeoMath.distance.
            strBuffer.appendLine().append("Distance: ${UnitFormatter.formatDistanceRounded(currentUtm.minus(utm).length)}")
            strBuffer.appendLine().append("Bearing: ${UnitFormatter.getOneDecimalFormat().format(angle)}°")
            strBuffer.appendLine().append("dx= ${UnitFormatter.formatDistanceRounded(dx)}  dy= ${UnitFormatter.formatDistanceRounded(dy)}")
        }
        requireView().findViewById<TextView>(ViewIds.txtDistance).apply {
            text = strBuffer.toString()
            visibility = View.VISIBLE
        }
    }

    companion object Factory {
        /**
         * The tag is split on "||". Part 1 is the layer name, part 2 is the entity label and part
         * 3 is the record index. For "a||Roads||Lines||7", the fragment looks for the layer
         * "Roads" and shows record 7 of "Lines". A non-numeric part 3 throws
         * NumberFormatException.
         */
        fun newInstance(tag: String, pos: LatLng?): ShapeFilePropertiesFragment {
            val fragment = ShapeFilePropertiesFragment()
            val tagSplit = tag.split("||")
            fragment.entityLabel = tagSplit[2]
            fragment.recordIndex = tagSplit[3].toInt()
            val mapController = AppUtils.getMapLayer()!!
            // Map canvas layers are searched before measure layers, and the first layer whose name
            // matches wins.
            for (lyr in mapController.mapCanvas.layers + mapController.measureHandler.layers) {
                if (lyr.name == tagSplit[1]) {
                    fragment.layer = lyr
                    if(pos != null){
                        fragment.currentLatitude = pos.lat
                        fragment.currentLongitude = pos.lon
                    }
                    return fragment
                }
            }
            // Thrown when no layer matches the name in the tag, so the caller never gets a
            // fragment without a layer.
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }

        // Swallows every touch on the panel.
        private fun ShapeFilePropertiesFragment.consumeTouch(
            clickedView: View,
            motionEvent: MotionEvent
        ): Boolean {
            // Returning true marks the event as handled, so it goes no further than this panel's
            // root view.
            return true
        }

        private fun ShapeFilePropertiesFragment.onMaximizeClick(clickedView: View){
            // The icon is refreshed after the maximize request, so it reflects the sidebar width
            // the request produced.
            sidebarListener?.onMaximize()
            val btnMaximize = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
            updateMaximizeIcon(btnMaximize)
        }

        private fun ShapeFilePropertiesFragment.onCloseClick(clickedView: View){
            sidebarListener!!.onMinimize()
        }

    }
}
