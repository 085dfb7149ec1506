/*
 * Shows the details of one selected vertex of a map feature and lets the user rename the feature,
 * delete it or one of its points, move it to another layer, open the vertex photo and start
 * sampling forms. It also shows a live distance and bearing between each incoming position fix and
 * that vertex. The fragment is identified by a tag string split on "||": part 1 is the layer id,
 * part 2 the feature id and part 3 the point sequence. onCreateView must read the tag before
 * onViewCreated binds the info and registers with NmeaParser; onDestroyView unregisters. The bind
 * step stores the vertex coordinates and geometry mode, which the distance text and photo button
 * read later.
 */
package app.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import antenna.FixType
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.layers.FilteredListItem
import app.localdb.hasIncompleteItems
import app.map.MediaLauncher
import app.sampling.ui.SanitaryInspectionFragment
import app.sampling.ui.WaterQualityFragment
import app.storage.AppUtils
import app.storage.UnitFormatter
import app.storage.ViewIds
import app.storage.showToast
import coords.LatLng
import dialogs.ConfirmDialog
import dialogs.FilteredListDialog
import kotlin.math.atan2
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import projection.GeoMath
import projection.UtmProjection

class PointInfoFragment : BaseMapFragment(), LocationListener {

    /**
     * Set only in onCreateView from the "tag" argument; every getter below splits it again, so it
     * must be read before any of them runs.
     */
    private lateinit var markerTag: String
    private lateinit var attributeFragment: AttributeListFragment

    /**
     * Looked up again on each access rather than cached, and !! throws if the id in tag part 2 is
     * not found. With the tag "x||L7||F3||2" this looks up "F3".
     */
    private val feature: Feature
        get() = Feature.find(markerTag.split("||")[2])!!

    /**
     * Same lookup pattern as feature; with the tag "x||L7||F3||2" this finds layer "L7".
     */
    private val layer: Layer
        get() = Layer.findById(markerTag.split("||")[1])!!

    /**
     * Returns the point sequence from tag part 3, e.g. 2 for "x||L7||F3||2". If that part is
     * missing or not numeric, it falls back to the sequence of the feature's first point, and to 0
     * if that also fails.
     */
    private fun pointIndex(): Int {
        return try {
            markerTag.split("||")[3].toInt()
        } catch (e: Exception) {
            try {
                feature.Points[0].sequence
            } catch (e: Exception) {
                0
            }
        }
    }

    /**
     * Set by the bind methods; openVertexPhoto uses it to choose between the first point and the
     * point matching pointIndex.
     */
    private var mode = GeometryType.POINT
    /**
     * lat and lon hold the bound vertex position. The pair 0.0, 0.0 means no vertex was bound, and
     * updateDistanceText then hides its text.
     */
    private var lat = 0.0
    private var lon = 0.0

    /**
     * Dispatches on geometry type to fill the header and info text, then puts a fresh attribute
     * list for the feature into the child container.
     */
    private fun bindInfo() {
        when (feature.geometryType) {
            GeometryType.POINT -> bindPointInfo()
            GeometryType.LINE -> bindLineInfo()
            GeometryType.POLYGON -> bindPolygonInfo()
        }

        // Bind attributes
        attributeFragment = AttributeListFragment.factory.create(feature)
        // If the normal commit throws, the same replace is retried with commitAllowingStateLoss,
        // so the attributes still appear rather than the bind failing.
        try {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.attrFragmentContainer, attributeFragment)
                .commit()
        } catch (e: Exception) {
            e.printStackTrace()
            childFragmentManager
                .beginTransaction()
                .replace(R.id.attrFragmentContainer, attributeFragment)
                .commitAllowingStateLoss()
        }
    }

    override fun onPointChanged(pt: GeoPoint) {
        // Fix updates may arrive off the main thread, and the text view can only be touched on the
        // UI thread, while it exists.
        activity?.runOnUiThread { if (view != null) updateDistanceText(pt) }
    }

    private fun updateDistanceText(pt: GeoPoint) {
        val txtDisDirFromCurrtPoint =
            requireView().findViewById<TextView>(ViewIds.txtDisDirFromCurrtPoint)

        // No vertex was bound, for example a point feature with no Points or a tag sequence that
        // matched no vertex, so there is nothing to measure against.
        if (lat == 0.0 && lon == 0.0) {
            txtDisDirFromCurrtPoint.visibility = View.GONE
            return
        }

        // Despite the names, currentLatLng holds the bound vertex and vertexLatLng holds the
        // incoming fix.
        val currentLatLng = LatLng(lat, lon)
        val vertexLatLng = LatLng(pt.latitude, pt.longitude)

        val vertexCurrDistance = GeoMath.distance(currentLatLng, vertexLatLng)

        val textBuilder = StringBuilder()

        // Beyond 20000 (as measured by GeoMath.distance) only a distance is shown. Closer pairs
        // are projected to UTM for a planar distance and a bearing.
        if (vertexCurrDistance > 20000) {
            textBuilder.append(
                "Distance from Current Location: ${
                    UnitFormatter.formatDistanceRounded(vertexCurrDistance)
                }"
            )
        } else {
            // Both points are projected in the zone of the fix's longitude, so the easting and
            // northing differences share one grid.
            val zone = UtmProjection.zoneOf(pt.longitude)
            val projection = UtmProjection.forZone(zone)

            val vertexUtm = projection.project(vertexLatLng)
            val currentUtm = projection.project(currentLatLng)

            // dx and dy point from the fix toward the vertex. atan2(dx, dy) gives the clockwise
            // angle from grid north in -180..180. For example, dx=-10 and dy=10 gives -45, which
            // is shifted to 315.
            val dx = currentUtm.easting - vertexUtm.easting
            val dy = currentUtm.northing - vertexUtm.northing
            var bearingNorth = atan2(dx, dy) * 180.0 / Math.PI
            if (bearingNorth < 0) bearingNorth += 360.0
            if (bearingNorth > 360.0) bearingNorth -= 360.0

            textBuilder.append("From Current Location:")
                .append('\n')
                .append("Distance: ${
                    UnitFormatter.formatDistanceRounded(
                        currentUtm.minus(vertexUtm).length
                    )
                }")
                .append('\n')
                .append("Bearing: ${UnitFormatter.getOneDecimalFormat().format(bearingNorth)}°")
                .append('\n')
                .append(
                    "dx= ${UnitFormatter.formatDistanceRounded(dx)}  dy= ${
                        UnitFormatter.formatDistanceRounded(dy)
                    }"
                )
        }

        txtDisDirFromCurrtPoint.text = textBuilder.toString()
        txtDisDirFromCurrtPoint.visibility = View.VISIBLE
    }

    override fun onFileReceived(fileName: String, size: Long) {}
    override fun onReset() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        markerTag = arguments?.getString("tag")!!
        return inflater.inflate(R.layout.fragment_point_info, container, false)
    }

    /**
     * Unregisters before the view goes away so that later fixes do not reach this fragment.
     */
    override fun onDestroyView() {
        NmeaParser.removeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered before bindInfo, so a fix arriving first still sees lat and lon at 0.0 and
        // only hides the distance text.
        NmeaParser.addListener(this)

        bindInfo()

        requireView().findViewById<ImageButton>(ViewIds.btnClose)
            .setOnClickListener { onCloseClick(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
            .setOnClickListener { onMaximizeClick(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnDeleteFeature)
            .setOnClickListener { onDeleteFeatureClick(it) }

        requireView().findViewById<ImageButton>(ViewIds.btnSaveName)
            .setOnClickListener { onSaveNameClick(it) }
        requireView().findViewById<Button>(ViewIds.btnViewPhoto)
            .setOnClickListener { openVertexPhoto(it) }
        requireView().findViewById<Button>(ViewIds.btnChangeLayer)
            .setOnClickListener { showLayerPicker(it) }
        requireView().findViewById<Button>(ViewIds.btnDeletePoint)
            .setOnClickListener { onDeletePointClick(it) }
        requireView().findViewById<Button>(ViewIds.btnWaterQuality)
            .setOnClickListener { openWaterQuality(it) }
        requireView().findViewById<Button>(ViewIds.btnSanitaryInspection)
            .setOnClickListener { openSanitaryInspection(it) }

        // Water quality sampling is offered only for point features.
        if (feature.geometryType != GeometryType.POINT) requireView().findViewById<Button>(ViewIds.btnWaterQuality).visibility =
            View.GONE
        else requireView().findViewById<Button>(ViewIds.btnWaterQuality).visibility = View.VISIBLE

        // Sanitary inspection is offered only while the feature reports incomplete items.
        if (feature.hasIncompleteItems()) requireView().findViewById<Button>(ViewIds.btnSanitaryInspection).visibility =
            View.VISIBLE
        else requireView().findViewById<Button>(ViewIds.btnSanitaryInspection).visibility = View.GONE
    }

    private fun openWaterQuality(it: View) {
        // Repeats the visibility rule so that only point features are passed to the form.
        if (feature.geometryType != GeometryType.POINT) return
        val wqFrag = WaterQualityFragment()
        wqFrag.setPointFeature(feature)
        (activity as MapsActivity).showFragment(wqFrag)
    }

    private fun openSanitaryInspection(it: View) {
        if (feature.geometryType != GeometryType.POINT) return
        val inspectionFrag = SanitaryInspectionFragment()
        inspectionFrag.setPointFeature(feature)
        (activity as MapsActivity).showFragment(inspectionFrag)
    }

    private fun onCloseClick(it: View) {
        sidebarListener?.onMinimize()
    }

    private fun onMaximizeClick(it: View) {
        // The icon is refreshed after the listener has acted, so it reflects the new sidebar
        // state.
        sidebarListener?.onMaximize()
        val btnMaximize = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btnMaximize)
    }

    private fun onDeleteFeatureClick(it: View) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_feature)
            .setMessage(getString(R.string.delete_feature_msg, layer.name))
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton("Yes", ::deleteFeature)
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * Called from the dialog's Yes button. The toast reads layer.name first. The feature is then
     * removed from the map layer's feature store by uuid and deleted with Feature.delete, and the
     * panel is minimised.
     */
    private fun deleteFeature(dialog: DialogInterface, which: Int) {
        Toast.makeText(
            context,
            getString(R.string.feature_deleted, layer.name),
            Toast.LENGTH_SHORT
        ).show()
        AppUtils.getMapLayer()!!.featureStore.removeFeature(feature.uuid)
        feature.delete()
        sidebarListener?.onMinimize()
    }

    private fun onDeletePointClick(it: View) {
        // A feature with one point or none cannot lose its last vertex; the user gets a toast and
        // no dialog.
        if (feature.pointCount <= 1) {
            showToast(R.string.cannot_delete_last_point)
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_point)
            .setMessage(R.string.delete_point_msg)
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton(R.string.yes, ::deletePoint)
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * Removes the vertex whose sequence comes from the tag (or the fallback in pointIndex), then
     * passes the edited feature to the map layer's featureStore and minimises the panel.
     */
    private fun deletePoint(dialog: DialogInterface, which: Int) {
        feature.removePoint(pointIndex())
        AppUtils.getMapLayer()!!.featureStore.onMapLongPress(feature)
        Toast.makeText(context, R.string.point_deleted, Toast.LENGTH_SHORT).show()
        sidebarListener?.onMinimize()
    }

    /**
     * Copies the edited name into the feature's label and saves it at once, without confirmation.
     */
    private fun onSaveNameClick(it: View) {
        val current = feature
        current.label =
            requireView().findViewById<EditText?>(ViewIds.etFeatureName)?.text.toString()
        current.save()
        showToast(R.string.saved)
    }

    private fun openVertexPhoto(it: View) {
        // For lines and polygons, the vertex is found by the tag's sequence, and nothing opens if
        // none matches. Point features always use their first point.
        val p = if (mode != GeometryType.POINT) {
            feature.Points.firstOrNull { it.sequence == this.pointIndex() } ?: return
        } else {
            feature.Points[0]
        }
        MediaLauncher.launch(requireContext(), p.photoPath)
    }

    /**
     * Two-step picker: the group list starts with an "[ALL]" entry. Choosing it lists every layer;
     * choosing another entry keeps only layers in that group. In both cases, only layers with the
     * feature's geometry type are offered, and the chosen layer's uuid goes to changeLayer.
     */
    private fun showLayerPicker(it: View) {
        val groups = Layer.getGroupNames()
        val groupPicker = FilteredListDialog()
        groupPicker.items.add(FilteredListItem("[ALL]", "[ALL]"))
        groupPicker.title = "Select Layer Group"

        for (g in groups) groupPicker.items.add(FilteredListItem(g, g))

        groupPicker.setOnItemSelected { group ->
            val layerPicker = FilteredListDialog()
            layerPicker.title = "Select Layer"
            var layers: Iterable<Layer> = Layer.getLayers()
            if (group.displayName != "[ALL]") layers = layers.filter { it.group == group.displayName }
            layers = layers.filter { it.geometryType == feature.geometryType }
            for (l in layers) layerPicker.items.add(FilteredListItem(l.uuid, l.name))
            layerPicker.setOnItemSelected { changeLayer(it.uuid) }
            layerPicker.show(parentFragmentManager, "")
        }
        groupPicker.show(parentFragmentManager, "")
    }

    private fun bindLineInfo() {
        // mode is set before the vertex lookup, so it stays LINE even when no point matches and
        // the method returns early.
        mode = GeometryType.LINE
        val p = feature.Points.firstOrNull { it.sequence == this.pointIndex() } ?: return

        requireView().findViewById<TextView>(ViewIds.txtLayerName)?.text = layer.name
        requireView().findViewById<EditText>(ViewIds.etFeatureName).setText(feature.label)

        var info = "ID: ${feature.id}"
        info += "\nLength: ${UnitFormatter.formatDistanceRounded(feature.length)}"
        // The chainage is measured along the line at this vertex's sequence, while Length is the
        // whole feature.
        info += "\nChainage: ${UnitFormatter.formatDistanceRounded(feature.chainage(p.sequence))}"

        val latlng = UnitFormatter.formatLatLng(p.latitude, p.longitude, false)
        lat = p.latitude
        lon = p.longitude

        info += "\n\nPoint Sequence: ${p.sequence}"
        info += "\nLat: ${latlng[0]}"
        info += "\nLon: ${latlng[1]}"
        info += "\nElv: ${UnitFormatter.formatLengthPrecise(p.altitude)}"
        // Orthometric height and fix quality are added only when they are non-zero, so 0 is
        // treated as not recorded.
        if (p.orthoHeight != 0.0) info += "\nOrtho Ht: ${UnitFormatter.formatLengthPrecise(p.orthoHeight)}"
        info += "\nTime: ${UnitFormatter.formatDateTime(p.time)}"
        if (p.fixType != 0) info += "\nFix Quality: ${
            FixType.fromCode(
                p.fixType
            ).description
        }"
        requireView().findViewById<TextView>(ViewIds.txtPointInfo)?.text = info
    }

    private fun bindPointInfo() {
        // A point feature has only one vertex, so the delete-point action is hidden.
        requireView().findViewById<Button>(ViewIds.btnDeletePoint).visibility = View.GONE
        val p = feature
        requireView().findViewById<EditText>(ViewIds.etFeatureName).setText(p.label)

        requireView().findViewById<TextView>(ViewIds.txtLayerName)?.text = layer.name
        mode = GeometryType.POINT
        // With no stored points, the header is still filled but lat and lon are left unset, so no
        // distance is shown.
        if (p.Points.size == 0) return
        val pt = p.Points[0]
        val latlng = UnitFormatter.formatLatLng(pt.latitude, pt.longitude, false)
        lat = pt.latitude
        lon = pt.longitude

        var info = "ID: ${p.pointId}"
        info += "\nLat: ${latlng[0]}"
        info += "\nLon: ${latlng[1]}"
        info += "\nElv: ${UnitFormatter.formatLengthPrecise(pt.altitude)}"
        if (pt.orthoHeight != 0.0) info += "\nOrtho Ht: ${UnitFormatter.formatLengthPrecise(pt.orthoHeight)}"
        // The time comes from the feature's fixTime, not from the point's time as in the line and
        // polygon views.
        info += "\nTime: ${p.fixTime}"
        if (p.Points[0].fixType != 0) info += "\nFix Quality: ${
            FixType.fromCode(
                p.Points[0].fixType
            ).description
        }"
        // Instrument height appears only for point features and only when it is non-zero.
        if (p.Points[0].instrumentHeight != 0.0) info += "\nInstrument Ht: ${
            UnitFormatter.formatLengthPrecise(
                pt.instrumentHeight
            )
        }"

        requireView().findViewById<TextView>(ViewIds.txtPointInfo)?.text = info
    }

    private fun bindPolygonInfo() {
        mode = GeometryType.POLYGON
        // Polygons use the same vertex lookup as lines; if the sequence matches no point, the info
        // text and coordinates are left unset.
        val p = feature.Points.firstOrNull { it.sequence == this.pointIndex() } ?: return

        requireView().findViewById<TextView>(ViewIds.txtLayerName)?.text = layer.name
        requireView().findViewById<EditText>(ViewIds.etFeatureName).setText(feature.label)

        var info = "ID: ${feature.id}"
        info += "\nArea: ${UnitFormatter.formatArea(feature.area)}"
        // The perimeter is the feature's length value.
        info += "\nPerimeter: ${UnitFormatter.formatDistanceRounded(feature.length)}"
        val latlng = UnitFormatter.formatLatLng(p.latitude, p.longitude, false)
        lat = p.latitude
        lon = p.longitude

        info += "\n\nPoint Sequence: ${p.sequence}"
        info += "\nLat: ${latlng[0]}"
        info += "\nLon: ${latlng[1]}"
        info += "\nElv: ${UnitFormatter.formatLengthPrecise(p.altitude)}"
        if (p.orthoHeight != 0.0) info += "\nOrtho Ht: ${UnitFormatter.formatLengthPrecise(p.orthoHeight)}"
        info += "\nTime: ${UnitFormatter.formatDateTime(p.time)}"
        if (p.fixType != 0) info += "\nFix Quality: ${
            FixType.fromCode(
                p.fixType
            ).description
        }"
        requireView().findViewById<TextView>(ViewIds.txtPointInfo)?.text = info
    }

    companion object PointInfoFactory {
        /**
         * Stores the tag under "tag", the key onCreateView reads with !!. A fragment built without
         * this factory fails there.
         */
        fun newInstance(tag: String): PointInfoFragment {
            val fragment = PointInfoFragment()
            val args = Bundle()
            args.putString("tag", tag)
            fragment.arguments = args
            return fragment
        }
    }

    fun changeLayer(layerID: String) {
        // An unknown layer id returns without showing the dialog.
        val newLayer = Layer.findById(layerID) ?: return
        val dlg = ConfirmDialog.createWithText(
            "Change Layer",
            "Change layer of selected feature to \"${newLayer.name}\"? This will erase all attribute data.",
            "Yes",
            "No"
        )

        // On confirmation, attributes are cleared before the layer id changes, because the old
        // values belong to the previous layer's schema. The feature is then saved, passed to the
        // map layer's featureStore and the panel is minimised. Returning true accepts the dialog's
        // positive condition.
        dlg.setPositiveCondition {
            val current = feature
            current.clearAttributes()
            current.layerId = layerID
            current.save()
            AppUtils.getMapLayer()!!.featureStore.onMapLongPress(current)
            sidebarListener?.onMinimize()
            Toast.makeText(context, "Layer Changed!", Toast.LENGTH_SHORT).show()
            true
        }
        dlg.show(parentFragmentManager, "")
    }
}
