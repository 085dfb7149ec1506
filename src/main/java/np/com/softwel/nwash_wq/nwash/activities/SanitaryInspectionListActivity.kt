/*
 * Lists every stored sanitary inspection sample, one row per sample. Each row shows its point's
 * name and layer, the point's inspection count and its distance from the last known device
 * location. reloadSamples loads all samples and builds the list. Each row's view button opens
 * SanitaryInspectionFormActivity for that sample through resultLauncher, and a RESULT_OK coming
 * back triggers reloadSamples again so saved or deleted samples show up.
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import antenna.LocationProvider
import app.model.Feature
import app.geo.projection.GeoMath
import app.geo.LatLng
import app.localdb.findAttribute
import app.localdb.countInspections
import app.localdb.firstLatLng
import app.sanitary.InspectionSample
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R
import ui.adapter.RowAdapter as SimpleListAdapter
import kotlin.math.roundToInt

class SanitaryInspectionListActivity: AppCompatActivity() {

    /**
     * Assigned by reloadSamples, which onCreate calls, so it is set before any row is bound.
     */
    lateinit var samples: ArrayList<InspectionSample>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sanitary_inspection_list)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        title = "Sanitary Inspection"

        findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow =
            ContextCompat.getDrawable(
                this@SanitaryInspectionListActivity,
                R.drawable.ic_arrow_back_white_24dp
            )
        upArrow!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        reloadSamples()
    }

    /**
     * Every menu item, the up arrow included, just closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * The serial number is 1-based. The edit button is always hidden. The type shown is always
     * feature.layerName, which replaces the attribute-based value. The point must exist, or
     * this throws.
     */
    private val bindSampleRow = { view: View, data: Any, position: Int ->

        data as InspectionSample

        val currentLocation = LocationProvider.lastLocation

        val snView = view.findViewById<TextView>(R.id.tv_sn)
        val nameView = view.findViewById<TextView>(R.id.tv_point_name)
        val typeView = view.findViewById<TextView>(R.id.tv_point_type)
        val datasetView = view.findViewById<TextView>(R.id.tv_dataset_count)
        val distanceView = view.findViewById<TextView>(R.id.tv_distance)
        val btnViewReport = view.findViewById<ImageButton>(R.id.btnViewReport)
        val btnEditReport = view.findViewById<ImageButton>(R.id.btnEditReport)

        btnViewReport.visibility = View.VISIBLE
        btnEditReport.visibility = View.GONE

        snView.text = (position + 1).toString()

        val feature = Feature.findById(data.pointId)!!
        val name = (feature.findAttribute("Name")?.value ?: "").trim()
        var type = feature.findAttribute("Point Type")?.value?.trim() ?: feature.layerName

        if (type.isBlank())
            type = feature.layerName

        nameView.hint = ""
        typeView.hint = ""

        nameView.text = name
        typeView.text = type

        typeView.text = feature.layerName
        val datasetCount = feature.countInspections()
        datasetView.text = datasetCount.toString()

        currentLocation?.let {
            // Distance runs from the point's first coordinate to the last known device location,
            // rounded to the nearest whole number; with no known location the distance text is
            // left as it was.
            val sourceLocation = feature.firstLatLng()
            val destinationLocation = LatLng(it.latitude, it.longitude)
            val distance = GeoMath.distance(sourceLocation, destinationLocation).roundToInt()
            distanceView.text = distance.toString()
        }

        btnViewReport.setOnClickListener {
            // IsNewSample false makes the form load this sample by its UUID. The form then hides
            // saving once the sample's isNew flag is false.
            val intent = Intent(this@SanitaryInspectionListActivity, SanitaryInspectionFormActivity::class.java)
            intent.putExtra("PointUUID", data.pointId)
            intent.putExtra("SampleUUID", data.uuid)
            intent.putExtra("IsNewSample", false)
            intent.putExtra("PointType", data.pointType)
            resultLauncher.launch(intent)
        }
    }

    /**
     * Builds a fresh adapter on each call; the adapter has to be set before the cast that hands
     * over the list.
     */
    private fun setupRecyclerView(rv: RecyclerView, list: ArrayList<InspectionSample>) {
        rv.adapter =
            object : SimpleListAdapter(R.layout.list_sampling_points_layout) {
                override fun bindItem(
                    position: Int,
                    item: RecyclerView.ViewHolder,
                    data: Any
                ) {
                    bindSampleRow(item.itemView, data, position)
                }
            }

        rv.addItemDecoration(
            DividerItemDecoration(
                this@SanitaryInspectionListActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        rv.layoutManager =
            LinearLayoutManager(this@SanitaryInspectionListActivity)

        (rv.adapter as SimpleListAdapter).setItems(list)
        rv.setHasFixedSize(true)
        rv.adapter!!.notifyDataSetChanged()
    }

    /**
     * Reads the whole sample list again and rebuilds the RecyclerView with it, so it can run again
     * each time the form returns.
     */
    fun reloadSamples() {
        samples = InspectionSample.getAll()
        val samplePointRV = findViewById<RecyclerView>(ViewIds.rv_sampling_points)

        setupRecyclerView(samplePointRV, samples)
        // the empty-list message shows only when there are no samples
        if (samples.size > 0)
            findViewById<TextView>(ViewIds.tv_empty).visibility = View.GONE
        else
            findViewById<TextView>(ViewIds.tv_empty).visibility = View.VISIBLE
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. Only
     * RESULT_OK, which the form sends after a save or delete, causes a reload; backing out of the
     * form leaves the list as it is.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            reloadSamples()
        }
    }
}
