/*
 * Shows the sanitary inspection samples recorded for one map point in a sidebar panel, and opens
 * the inspection form to add or edit them. The host must set pointFeature before the view is
 * created, because onViewCreated ends in loadSamples, which reads it. The New button and a tap on
 * a list row both launch the form through one result launcher. When the form returns RESULT_OK,
 * the list is reloaded from storage so saved changes appear.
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
import app.localdb.ProjectType
import app.localdb.getWqType
import app.project.ProjectDb
import app.sanitary.InspectionSample as SanitaryInspectionSample
import app.ui.BaseMapFragment
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.nwash.activities.SanitaryInspectionFormActivity
import ui.adapter.SampleAdapter
import java.util.UUID

class SanitaryInspectionFragment : BaseMapFragment(), SampleAdapter.OnSampleClickListener {

    /**
     * Reading this before it is assigned throws, because it is lateinit.
     */
    lateinit var pointFeature: Feature

    private var samples: ArrayList<SanitaryInspectionSample> = arrayListOf()
    lateinit var listAdapter: SampleAdapter

    /**
     * This is registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. Any other result, such as a cancelled form, leaves the list
     * unchanged.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadSamples()
            }
        }

    /**
     * IsNewSample false makes the form edit the tapped sample, identified by its own point, UUID
     * and point type.
     */
    override fun onSampleSelected(sample: SanitaryInspectionSample) {
        val intent = Intent(requireContext(), SanitaryInspectionFormActivity::class.java).apply {
            putExtra("PointUUID", sample.pointId)
            putExtra("SampleUUID", sample.uuid)
            putExtra("IsNewSample", false)
            putExtra("PointType", sample.pointType)
        }
        resultLauncher.launch(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sanitary_inspection, container, false)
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
        val intent = Intent(requireContext(), SanitaryInspectionFormActivity::class.java).apply {
            putExtra("PointUUID", pointFeature.uuid)
            putExtra("SampleUUID", UUID.randomUUID().toString())
            putExtra("IsNewSample", true)
            putExtra("PointType", pointFeature.layerName)

            // first() throws if the feature has no points, and the !! throws if no project is
            // open. Coordinates are passed only when the project type is Project.
            val point = pointFeature.points.first()
            val project = ProjectDb.current!!
            if (project.getWqType() == ProjectType.Project) {
                putExtra("Latitude", point.lat)
                putExtra("Longitude", point.lon)
                putExtra("Elevation", point.elv)
            }
        }
        resultLauncher.launch(intent)
    }

    fun loadSamples() {
        // Each call rebuilds the list: samples are read again for this point and a new adapter
        // replaces the old one. This is why the click listener is attached again every time.
        samples = SanitaryInspectionSample.findByPointId(pointFeature.uuid)
        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
            if (samples.size > 0) View.GONE else View.VISIBLE
        listAdapter = SampleAdapter(requireContext(), samples)

        requireView().findViewById<ListView>(R.id.listView).adapter = listAdapter
        listAdapter.clickListener = this

        // A missing or blank Name drops the second line. For example, layer Tap with no name shows
        // just "Point Type: Tap".
        val name = pointFeature.findAttribute("Name")?.value ?: ""
        var info = "Point Type: ${pointFeature.layerName}"
        if (name.isNotBlank())
            info += "\nPoint Name: $name"

        requireView().findViewById<TextView>(R.id.tvPointType).text = info

    }

}
