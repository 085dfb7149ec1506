/*
 * Lists the water quality samples taken at one map point and sends the user to the sample form or
 * the report screen. The host must set pointFeature before the view is created, since
 * onViewCreated calls loadSamples. New, edit and report actions all go through a single result
 * launcher. On RESULT_OK the list is reloaded, and the point is pushed back to the map layer's
 * feature store so the map shows the saved data.
 */
package app.sampling.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import app.model.Feature
import app.localdb.findAttribute
import app.localdb.FileNameGenerator
import app.localdb.ProjectType
import app.localdb.getWqType
import app.project.ProjectDb
import app.sanitary.WaterQualitySample
import app.storage.AppUtils
import app.ui.BaseMapFragment
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.nwash.activities.WaterQualityFormActivity
import np.com.softwel.nwash_wq.nwash.activities.WaterQualityReportActivity
import ui.adapter.WaterQualityAdapter
import java.util.UUID

class WaterQualityFragment : BaseMapFragment(), WaterQualityAdapter.OnSampleActionListener {

    lateinit var pointFeature: Feature

    private var samples: ArrayList<WaterQualitySample> = arrayListOf()
    lateinit var listAdapter: WaterQualityAdapter

    /**
     * The report screen shares this launcher, so a RESULT_OK from it also triggers the reload and
     * the map update.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The list is reloaded first, and then the map layer, if one exists, is told the
                // feature changed.
                loadSamples()

                // Let the map refresh this point
                AppUtils.getMapLayer()?.featureStore?.updateFeature(pointFeature)
            }
        }

    /**
     * The sample code and lab test flag are passed back unchanged, so the form edits the existing
     * record under the same identifiers.
     */
    override fun onSampleEdit(sample: WaterQualitySample) {
        val intent = Intent(requireContext(), WaterQualityFormActivity::class.java).apply {
            putExtra("PointUUID", sample.pointId)
            putExtra("SampleUUID", sample.uuid)
            putExtra("SampleCode", sample.sampleCode)
            putExtra("LabTest", sample.labTest)
            putExtra("IsNewSample", false)
            putExtra("PointType", sample.pointType)
        }
        resultLauncher.launch(intent)
    }

    /**
     * Only the sample UUID is sent, so the report screen must look up everything else itself.
     */
    override fun onSampleReport(sample: WaterQualitySample) {
        val intent = Intent(requireContext(), WaterQualityReportActivity::class.java).apply {
            putExtra("SampleUUID", sample.uuid)
        }
        resultLauncher.launch(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_water_quality_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.btnMinimize).setOnClickListener {
            sidebarListener?.onMinimize()
        }
        requireView().findViewById<ImageButton>(R.id.btnNew).setOnClickListener {
            openNewSample()
        }

        loadSamples()
    }

    fun openNewSample() {
        val intent = Intent(requireContext(), WaterQualityFormActivity::class.java).apply {
            putExtra("PointUUID", pointFeature.uuid)
            putExtra("SampleUUID", UUID.randomUUID().toString())
            // The sample code for a new sample is generated from the point feature. It is separate
            // from the random UUID that identifies the record.
            putExtra("SampleCode", FileNameGenerator.generateFileName(pointFeature))
            putExtra("IsNewSample", true)
            putExtra("PointType", pointFeature.layerName)

            // Coordinates are sent only when the project type is not Project, the opposite of the
            // condition in the sanitary inspection form. The !! throws if no project is open, and
            // first() throws if the feature has no points.
            val project = ProjectDb.current!!
            if (project.getWqType() != ProjectType.Project) {
                val point = pointFeature.points.first()
                putExtra("Latitude", point.lat)
                putExtra("Longitude", point.lon)
                putExtra("Elevation", point.elv)
            }

        }
        resultLauncher.launch(intent)
    }

    /**
     * Each call replaces the list and adapter wholesale and attaches this fragment again as the
     * action listener. An empty result shows the no-data label instead.
     */
    fun loadSamples() {
        samples = WaterQualitySample.findByPointId(pointFeature.uuid)
        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
            if (samples.size > 0) View.GONE else View.VISIBLE

        listAdapter = WaterQualityAdapter(requireContext(), samples)
        requireView().findViewById<ListView>(R.id.listView).adapter = listAdapter
        listAdapter.setClickListener(this)

        // A blank or absent Name leaves only the point type line in the header.
        val name = pointFeature.findAttribute("Name")?.value ?: ""
        var info = "Point Type: ${pointFeature.layerName}"
        if (name.isNotBlank())
            info += "\nPoint Name: $name"

        requireView().findViewById<TextView>(R.id.tvPointType).text = info

    }

}
