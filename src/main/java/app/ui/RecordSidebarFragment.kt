/*
 * Shows a live GNSS position readout in a map sidebar, hosts an attribute sub-fragment that
 * matches the selected layer's geometry, and records points or starts line tracking from the
 * averaged position. Position updates flow from NmeaParser into locationListener, which feeds the
 * shared averager and refreshes the readout; recording and tracking read from that averager and
 * hand the point to layerFragment.savePoint. The group spinner filters the layer spinner, and each
 * layer selection rebuilds layerFragment. The recording flag, switched by showReadyState and
 * showRecordingState, decides whether the attribute input is editable. onViewCreated builds both
 * spinners before choosing the ready or recording state, so a layerFragment already exists when
 * that state is applied.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import antenna.Averager
import antenna.FixType
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.model.AdditionalData
import app.model.GeometryType
import app.model.Layer
import dialogs.NewLayerDialog
import app.layers.LayerListAdapter
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.Config
import app.storage.UnitFormatter
import app.storage.ViewIds
import app.storage.showToast
import listener.FixListener
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import np.com.softwel.nwash_wq.tracking.TrackFeatureService
import ui.attribute.BaseAttributeFragment
import ui.attribute.LineAttributeFragment
import ui.attribute.RecordPointFragment
import kotlin.math.abs

/**
 * Sidebar that lives beside the map; sidebarListener and the MapsActivity casts let it minimize,
 * maximize or restore itself.
 */
class RecordSidebarFragment() : BaseMapFragment() {


    /**
     * True only when GNSS is enabled, as set in onViewCreated; updateLayerFragment uses it to show
     * the track button for line and polygon layers.
     */
    private var recordable : Boolean = false
   lateinit var layersAdapter : LayerListAdapter
    lateinit var groupAdapter: ArrayAdapter<String>

    fun isGnssAvailable(): Boolean = Config.isGnssEnabled()

    private var layerFragment: BaseAttributeFragment? = null
    val averager = Averager()
    /**
     * Starts as true, so an attribute fragment built before showReadyState or showRecordingState
     * runs begins with input disabled; those two methods then set the flag and the input.
     */
    private var recording = true
    private var layerMode : Int = 1

    /**
     * Reads the spinner's current position on each access and maps it into the adapter's items;
     * returns null when there is no view or no selection (position -1).
     */
    val selectedLayer: Layer? get() {
        val spLayers = view?.findViewById<Spinner>(ViewIds.spinnerLayers)
            ?: return null
        val idx = spLayers.selectedItemPosition

        return if (idx >= 0) layersAdapter.getItems()[idx] else null

    }

    /**
     * When non-empty, this id takes precedence over the stored "prev_layer" preference while
     * setupLayerSpinner decides which layer to reselect.
     */
    var prevLayerId : String = ""
    /**
     * Passed unchanged to LineAttributeFragment.create whenever a line or polygon layer is
     * selected.
     */
    var lineGroup : String = ""
    /**
     * An empty value means no filter; otherwise only layers whose group equals this exact string
     * are listed.
     */
    var groupFilter : String = ""

    /**
     * Receives raw fixes from NmeaParser: each point goes into the averager, and the readout is
     * refreshed on the UI thread.
     */
    private val locationListener = object : LocationListener {
        @SuppressLint("SetTextI18n")
        override fun onPointChanged(point: GeoPoint) {
            averager.addPoint(point)

            // When the fragment has no activity, the point is still averaged but nothing is drawn.
            activity?.runOnUiThread {
                showPoint(point)
            }
        }

        // Coordinates and altitude come from the averager, while the fix type and error estimates
        // come from the raw point.
        private fun showPoint(point: GeoPoint) {
            val latLng = UnitFormatter.formatLatLng(
                averager.getLatitude(),
                averager.getLongitude(),
                omit_utm = false
            )

            // For an invalid fix, every field shows "no data" and the method returns early, so the
            // averaging checkbox label keeps its last text.
            if (point.getFixType() == FixType.Invalid) {
                view?.findViewById<TextView>(ViewIds.txtLatitude)?.setText(R.string.txt_no_data)
                view?.findViewById<TextView>(ViewIds.txtLongitude)?.setText(R.string.txt_no_data)
                view?.findViewById<TextView>(ViewIds.txtAltitude)?.setText(R.string.txt_no_data)
                view?.findViewById<TextView>(ViewIds.txtFixType)?.setText(point.getFixType().getLabel())
                view?.findViewById<TextView>(ViewIds.txtPrecision)?.setText("N/A")
                return
            }

            view?.findViewById<TextView>(ViewIds.txtLatitude)?.setText(latLng[0])
            view?.findViewById<TextView>(ViewIds.txtLongitude)?.setText(latLng[1])

            // An altitude of exactly 0.0 on the raw point is treated as missing. Otherwise the
            // averaged altitude is shown, followed by the orthometric height in parentheses when
            // that height is non-zero.
            if (point.getAltitude() != 0.0) {
                var altitudeText = UnitFormatter.formatLengthPrecise(averager.getAltitude())

                val orthoHeight = averager.getOrthoHeight()
                if(orthoHeight != 0.0) {
                    altitudeText += " (${UnitFormatter.formatLengthPrecise(orthoHeight)})"
                }

                view?.findViewById<TextView>(ViewIds.txtAltitude)?.setText(altitudeText)
            }
            else view?.findViewById<TextView>(ViewIds.txtAltitude)?.setText(R.string.txt_no_data)

            view?.findViewById<TextView>(ViewIds.txtFixType)?.setText(point.getFixType().getLabel())

            // While averaging, the checkbox label includes the number of samples collected so far.
            if(averager.isAveraging()) {
                view?.findViewById<CheckBox>(ViewIds.chkAverageLocation)?.text = resources.getString(
                    R.string.averaging_on,
                    averager.getSampleCount()
                )
            }
            else
            {
                view?.findViewById<CheckBox>(ViewIds.chkAverageLocation)?.setText(R.string.averaging_off)
            }

            // Shows "H: x V: y" when both errors are non-zero, only the horizontal value when the
            // vertical error is 0.0, and "N/A" when the horizontal error is 0.0.
            if(point.getHorizontalError() != 0.0) {
                val horizontalError = point.getHorizontalError()
                if(point.getVerticalError() != 0.0) {
                    val verticalError = point.getVerticalError()
                    view?.findViewById<TextView>(ViewIds.txtPrecision)?.text = "H: " + UnitFormatter.formatDistance(horizontalError) + " V: " + UnitFormatter.formatDistance(verticalError)
                }
                else {
                    view?.findViewById<TextView>(ViewIds.txtPrecision)?.text = UnitFormatter.formatDistance(horizontalError)
                }
            }
            else {
                view?.findViewById<TextView>(ViewIds.txtPrecision)?.text = "N/A"
            }

        }

        override fun onReset() = Unit

        override fun onFileReceived(fileName: String, size: Long)  = Unit
    }


    private fun onCloseClicked(view: View) {
        sidebarListener?.onMinimize()
    }

    /**
     * The icon is refreshed after the listener has changed the sidebar size, so it reflects the
     * new state.
     */
    private fun onMaximizeClicked(view: View) {
        sidebarListener?.onMaximize()

        val btnMax = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btnMax)
    }

    private fun onBackClicked(view: View) {
        sidebarListener?.onMinimize()
    }

    /**
     * The stored AVERAGE_LOCATION flag is read back in onViewCreated. Averaging follows the
     * checkbox's own checked state, and the reset button is shown only while averaging is on.
     */
    private fun onAverageToggled(button: CompoundButton?, value: Boolean) {
        AppUtils.getDefaultPreferences().edit().putBoolean("AVERAGE_LOCATION", value).apply()

        averager.setAveraging(requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).isChecked)

        if (averager.isAveraging()) {
            requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.GONE
            requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation)
                .setText(R.string.averaging_off)
        }
    }

    private fun onAddLayerClicked(view: View) {
        NewLayerDialog.FACTORY.newInstance(false, this).show(parentFragmentManager, null)
    }

    private fun onRecordPointClicked(view: View) {
        recordPosition(null)
    }

    /**
     * Discards the collected samples, so the averaged position starts over from the next incoming
     * fix.
     */
    private fun onResetAveragingClicked(view: View) {
        averager.reset()
    }

    /**
     * For a non-point layer, the feature currently selected in the line attribute fragment is also
     * selected on the map before the draw menu opens.
     */
    private fun onAddMenuClicked(view: View) {
        sidebarListener?.onMinimize()

        val map = AppUtils.getMapView()
        map?.selectLayer(selectedLayer)

        if (selectedLayer != null && selectedLayer?.getGeometryType() != GeometryType.POINT) {
            AppUtils.getMapView()?.selectFeature((layerFragment as LineAttributeFragment).selectedFeature)
        }

        AppUtils.getMapView()?.getDrawMenu()?.open(true)
    }

    /**
     * The same button both stops and starts tracking, depending on whether TrackFeatureService
     * reports that it is tracking.
     */
    private fun onTrackToggleClicked(view: View) {
        if (TrackFeatureService.isTracking()) {
            requireActivity().stopService(Intent(context, TrackFeatureService::class.java))
            showReadyState()
        } else {
            startTracking()
        }
    }

    /**
     * Returns silently, without starting anything, when the layer is not a line or polygon, or
     * when the averaged latitude is exactly 0.0.
     */
    private fun startTracking() {

        if (layerFragment !is LineAttributeFragment)
            return

        if(averager.getLatitude() == 0.0) {
            return
        }

        // When a GNSS receiver is connected, it is asked to update before the first point is
        // taken.
        if (GnssConnectionService.isConnected()) {
            GnssConnectionService.getGnssReceiver()!!.update()
        }

        // The first point of the tracked line is the current position
        if (layerFragment?.savePoint(averager.getAveragedPoint(), null) != true) return
        // Tracking starts only when saving the first point succeeded and the line fragment has a
        // selected feature; that feature is handed to the service to extend.
        val feature = (layerFragment as LineAttributeFragment).selectedFeature
        if (feature == null) return
        TrackFeatureService.setTrackedFeature(feature)

        val intent = Intent(context, TrackFeatureService::class.java)
        // From API 26 (Android O), a service meant to run in the foreground must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent)
        } else {
            requireContext().startService(intent)
        }

        Toast.makeText(context, "Tracking Started", Toast.LENGTH_SHORT).show()
        showRecordingState()
    }

    /**
     * Shrinks the sidebar through the activity, refreshes the maximize icon, then switches to the
     * compact controls.
     */
    private fun onMapViewClicked(view: View) {
        (activity as MapsActivity).minimizeSidebar()

        val btnMax = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btnMax)

        showMinimalControls()

    }

    /**
     * Restores the sidebar through the activity and switches back to the full controls.
     */
    private fun onOpenFullMapClicked(view: View) {
        (activity as MapsActivity).restoreSidebar()

        val btnMax = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btnMax)

        showMainControls()
    }

    /**
     * Mirrors showMinimalControls: shows the full controls, hides the compact ones, and gives only
     * layoutMain the opaque background.
     */
    fun showMainControls(){
        requireView().findViewById<TextView>(ViewIds.txtMapHint).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnMapView).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnClose).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(ViewIds.scrollMain).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.txtSelectLayer).visibility = View.VISIBLE
        requireView().findViewById<Spinner>(ViewIds.spinnerLayers).visibility = View.VISIBLE
        // The add-layer button stays hidden while the project database reports that it is locked.
        if (ProjectDb.getInstance()?.isLocked() == true ) requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).visibility = View.GONE
        else requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).visibility = View.VISIBLE

        requireView().findViewById<TextView>(ViewIds.txtFullMap).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.txtCurrentLayer).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnOpenFullMap).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnBack).visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(ViewIds.layoutCompact).setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<ConstraintLayout>(ViewIds.layoutMain).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.fragment_bg))

    }

    /**
     * Hides the full controls and the layer pickers, shows the compact header, and moves the
     * opaque background to layoutCompact.
     */
    fun showMinimalControls(){
        requireView().findViewById<TextView>(ViewIds.txtMapHint).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnMapView).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnClose).visibility = View.GONE
        requireView().findViewById<ScrollView>(ViewIds.scrollMain).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.txtSelectLayer).visibility = View.GONE
        requireView().findViewById<Spinner>(ViewIds.spinnerLayers).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).visibility = View.GONE

        requireView().findViewById<TextView>(ViewIds.txtFullMap).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.txtCurrentLayer).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnOpenFullMap).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnBack).visibility = View.VISIBLE

        requireView().findViewById<ConstraintLayout>(ViewIds.layoutMain).setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<ConstraintLayout>(ViewIds.layoutCompact).setBackgroundColor(
            ContextCompat.getColor(requireContext(), R.color.fragment_bg))

    }

    /**
     * Saves the averaged point into the current attribute fragment, together with any extra data,
     * unless one of the two checks below rejects it.
     */
    fun recordPosition(additionalData: AdditionalData?) {
        // Counts as "no position" only when latitude, longitude and altitude are all within
        // 0.000001 of zero and the timestamp is 0. For example, lat 0.0000005, lon 0, alt 0, time
        // 0 is rejected.
        if(abs(averager.getLatitude()) < 0.000001 && abs(averager.getLongitude()) < 0.000001 && abs(averager.getAltitude()) < 0.000001 && averager.getTimestamp() == 0L) {
            Toast.makeText(context, getString(R.string.no_position_available), Toast.LENGTH_SHORT).show()
            return
        }

        // Rejected when the averaged error exceeds the configured maximum. For example, an error
        // of 3.2 against a maximum of 2.0 shows the quality toast.
        if(averager.getPositionError() > Config.getMaxPositionError()) {
            Toast.makeText(context, getString(R.string.position_quality_below_min), Toast.LENGTH_SHORT).show()
            return
        }

        val point = averager.getAveragedPoint()
        layerFragment?.savePoint(point, additionalData)

        // Once a point has been saved, the averager is cleared, so the next recorded point uses
        // fresh samples.
        averager.reset()
    }

    /**
     * Unlocks everything that showRecordingState locks: the layer spinner, add-layer, reset and
     * attribute input. The averaging checkbox returns only when GNSS is available.
     */
    fun showReadyState() {


        recording = false

        // Reads Config again at this point instead of using the recordable field.
        if (isGnssAvailable())
            requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).visibility = View.VISIBLE
        else
            requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).visibility = View.GONE

        requireView().findViewById<TextView>(ViewIds.txtTracking).visibility = View.GONE
        requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).isEnabled = true
        requireView().findViewById<ImageButton>(ViewIds.btnRecord).setImageResource(R.drawable.record_feature_black_24dp)

        // The reset button is visible only while averaging is on, matching onAverageToggled.
        if(averager.isAveraging())
            requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.VISIBLE
        else
            requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.GONE
        requireView().findViewById<Spinner>(ViewIds.spinnerLayers).isEnabled = true
        requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).isEnabled = true
        layerFragment?.setInputEnabled(true)
    }

    /**
     * While tracking, the averaging controls are hidden and the layer and attribute inputs are
     * locked, so the layer being tracked cannot change.
     */
    fun showRecordingState() {


        recording = true

        requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.txtTracking).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).isEnabled = false
        requireView().findViewById<ImageButton>(ViewIds.btnRecord).setImageResource(R.drawable.stop_record_feature_red_24dp)

        requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = View.GONE
        layerFragment?.setInputEnabled(false)
        requireView().findViewById<Spinner>(ViewIds.spinnerLayers).isEnabled = false
        requireView().findViewById<ImageButton>(ViewIds.btnAddLayer).isEnabled = false
    }

    @SuppressLint("SetTextI18n")
    /**
     * Replaces the attribute fragment with one that fits the selected layer's geometry
     */
    fun updateLayerFragment() {
        // Does nothing when there is no selection or the layer has no geometry type. The stored
        // "prev_layer" value and the label are then left unchanged.
        if (selectedLayer == null || selectedLayer?.getGeometryType() == null) return

        when (selectedLayer?.getGeometryType()) {
            // Point layers are recorded with the record-point button, so the track button is
            // hidden.
            GeometryType.POINT -> {
                layerFragment = RecordPointFragment.newInstance(selectedLayer!!.getId())
                requireView().findViewById<ImageButton>(ViewIds.btnRecord).visibility = View.GONE
            }
            GeometryType.LINE,
            GeometryType.POLYGON -> {
                layerFragment = LineAttributeFragment.create(selectedLayer!!.getId(), lineGroup)
                if(recordable)
                    requireView().findViewById<ImageButton>(ViewIds.btnRecord).visibility = View.VISIBLE
                else
                    requireView().findViewById<ImageButton>(ViewIds.btnRecord).visibility = View.GONE
            }
            else -> Unit
        }

        // Replaces whatever attribute fragment was in this sidebar's container; for an unhandled
        // geometry the previous fragment is reused.
        childFragmentManager.beginTransaction()
            .replace(R.id.FragmentContainer, layerFragment!!)
            .commit()

        // The chosen layer id is stored, so setupLayerSpinner can reselect it the next time it
        // runs.
        AppUtils.getDefaultPreferences().edit().putString("prev_layer", selectedLayer!!.getId()).apply()

        // The new fragment copies the current state: input is editable only when not recording.
        layerFragment!!.setInputEnabled(!recording)

       view?.findViewById<TextView>(ViewIds.txtCurrentLayer)?.let {
            it.text = "Layer: ${selectedLayer?.getName() ?: ""}"
        }
    }

    /**
     * Rebuilds the group list and adapter each time it is called, and each group selection
     * rebuilds the layer spinner.
     */
    fun setupGroupSpinner(){
        val groups = Layer.getGroups()
       // Visibility is decided from the raw list before blanks are removed. For example, ["",
       // "Water"] has size 2, so the picker is shown and later lists as ["[ALL]", "Water"].
       if (groups.size <= 1) {
            requireView().findViewById<Spinner>(ViewIds.spinnerGroups).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.txtGroup).visibility = View.GONE
        } else{
            requireView().findViewById<Spinner>(ViewIds.spinnerGroups).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.txtGroup).visibility = View.VISIBLE
        }
        groups.removeAll{it.isBlank()}
        // Position 0 is always the inserted "[ALL]" entry, which maps to an empty groupFilter
        // below.
        groups.add(0,"[ALL]")
        groupAdapter =
            ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_dropdown_item, groups)
        val selGroup = requireView().findViewById<Spinner>(ViewIds.spinnerGroups)
        selGroup.adapter = groupAdapter
        selGroup.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, v: View?, pos: Int, id: Long) {

                // Take care of ALL option
                if (pos == 0) {
                    groupFilter = ""
                } else {
                    groupFilter = groupAdapter.getItem(pos) ?: ""
                }

                setupLayerSpinner()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                groupFilter = ""
                setupLayerSpinner()
            }

        }


    }

    /**
     * Builds a new adapter from all layers, or only those in groupFilter, then reselects the
     * previous layer when it is still listed.
     */
    fun setupLayerSpinner() {
        val layers =
            if (groupFilter == "")
                Layer.getAll()
            else
                Layer.getAll().filterTo(ArrayList()) { l -> l.getGroup() == groupFilter }

        layersAdapter = LayerListAdapter(requireActivity(), layers)

        val selLayer = requireView().findViewById<Spinner>(ViewIds.spinnerLayers)
        selLayer.adapter = layersAdapter

        var prevLayer = prevLayerId
        // The stored "prev_layer" preference is used only when prevLayerId is empty.
        if(prevLayer == "") prevLayer = AppUtils.getDefaultPreferences().getString("prev_layer", "")!!

        val layerCount = layersAdapter.count

        // The previous layer might no longer be in the list
        var prevIndex = -1
        // A linear search by id. When the id is not found, prevIndex stays -1 and the spinner
        // keeps its default position.
        for(i in 0 until layerCount) {
            if(layersAdapter.getItems()[i].getId() == prevLayer) {
                prevIndex = i
                break
            }
        }

         // Ensure that the current layer is reselected
        if(prevLayer.isNotEmpty() && prevIndex != -1) {
            // Both branches call updateLayerFragment, so the attribute fragment is rebuilt even
            // when no previous layer matches.
            selLayer.setSelection(prevIndex)
            updateLayerFragment()
        } else {
            updateLayerFragment()
        }
        // The selection listener is attached after the explicit call above, and each later
        // selection rebuilds the attribute fragment.
        selLayer.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, v: View?, pos: Int, id: Long) {

                updateLayerFragment()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
    }

    /**
     * Request code 10000 with a cancelled result shows the "Layer Added" toast, stores the
     * returned LayerID extra as "prev_layer" and rebuilds the layer list, so the new layer is
     * selected. Code 10001 with a cancelled result minimizes the sidebar when no layers exist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10000 && resultCode == Activity.RESULT_CANCELED) {
            showToast("Layer Added")
            AppUtils.getDefaultPreferences().edit().putString(
                "prev_layer",
                data?.getStringExtra("LayerID")
            ).apply()
            setupLayerSpinner()
        } else if (requestCode == 10001 && resultCode == Activity.RESULT_CANCELED) {
            if (Layer.count() == 0) sidebarListener?.onMinimize()
        }
    }

    /**
     * Only inflates the layout; all listeners and state are set up in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_sidebar, container, false)

    }

    /**
     * Removes the position and tracking listeners that onViewCreated registered, so neither keeps
     * calling into this fragment.
     */
    override fun onDetach() {
        NmeaParser.instance?.removeListener(locationListener)
        TrackFeatureService.setTrackingListener(null)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClicked(it) }

        val btnMax = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        btnMax.setOnClickListener { onMaximizeClicked(it) }
        updateMaximizeIcon(btnMax)

        // Without GNSS, averaging is forced off and hidden; otherwise it starts from the saved
        // AVERAGE_LOCATION preference.
        val isGnssAvailable = isGnssAvailable()
        // Tracking a line needs the GNSS position.
        recordable = isGnssAvailable

        if(!isGnssAvailable) {
            averager.setAveraging(false)
            requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation).visibility = View.GONE
        } else
            averager.setAveraging(AppUtils.getDefaultPreferences().getBoolean("AVERAGE_LOCATION", false))

        //Record button
        if(!recordable) {
            requireView().findViewById<ImageButton>(ViewIds.btnRecord).isEnabled = false
            requireView().findViewById<ImageButton>(ViewIds.btnRecord).visibility = View.GONE
        }

        //Averaging
        val avgLocation = requireView().findViewById<CheckBox>(ViewIds.chkAverageLocation)
        // The checked state is set before the change listener is attached, so this first
        // assignment does not call onAverageToggled or rewrite the preference.
        avgLocation.isChecked = averager.isAveraging()
        requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).visibility = if (avgLocation.isChecked) View.VISIBLE else View.GONE
        avgLocation.setOnCheckedChangeListener { button, b -> onAverageToggled(button, b) }

        (requireView().findViewById<ImageButton>(ViewIds.btnAddLayer))
            .visibility = if (ProjectDb.getInstance()?.isLocked() == true) View.GONE else View.VISIBLE
        (requireView().findViewById<ImageButton>(ViewIds.btnAddLayer)).setOnClickListener { onAddLayerClicked(it) }

        requireView().findViewById<ImageButton>(ViewIds.btnRecordPoint).setOnClickListener { onRecordPointClicked(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnResetAverage).setOnClickListener { onResetAveragingClicked(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnAddFeature).setOnClickListener { onAddMenuClicked(it) }

        //Layers
        setupGroupSpinner()
        // Must run before the ready or recording state below, because those call setInputEnabled
        // on the layerFragment built here.
        setupLayerSpinner()

         // A tracking service that is already running, for example after the view is recreated,
         // brings the sidebar back in its locked recording state.
         if (TrackFeatureService.isTracking()) showRecordingState()
        else showReadyState()
        requireView().findViewById<ImageButton>(ViewIds.btnRecord).setOnClickListener { onTrackToggleClicked(it) }

        // Incoming fixes start updating the averager and readout only from this point on.
        NmeaParser.instance.addListener(locationListener)

        showMainControls()

        requireView().findViewById<ImageButton>(ViewIds.btnMapView).setOnClickListener {    onMapViewClicked(it)       }
        // Open Full Map
        requireView().findViewById<ImageButton>(ViewIds.btnOpenFullMap).setOnClickListener {   onOpenFullMapClicked(it)    }
        //Back
        requireView().findViewById<ImageButton>(ViewIds.btnBack).setOnClickListener {
            onBackClicked(it)
        }

        // Only the satellite count is shown, written on the UI thread into the tracking label. On
        // timeout, a toast uses the application context.
        TrackFeatureService.setTrackingListener(object : FixListener {
            override fun onFix(loc: GeoPoint) {}
            override fun onSatelliteCount(count: Int) {
                activity?.runOnUiThread {
                    showTrackingCount(count)
                }
            }

            @SuppressLint("SetTextI18n")
            private fun showTrackingCount(count: Int) {
                this@RecordSidebarFragment.view?.findViewById<TextView>(ViewIds.txtTracking)?.text = "Tracking ($count)"
            }

            override fun onTimeout() {
                Toast.makeText(App.getAppContext(), "Tracking Stopped", Toast.LENGTH_SHORT).show()
            }
        })
    }

}
