/*
 * Shows all stored water-quality samples as a scrolling list, one row per sample, with its
 * sampling point's name, type, record count and distance from the last known location. onCreate
 * sets up the toolbar and then calls loadSamples. loadSamples reads the samples, builds a new
 * adapter through setupList and switches the empty-state label. Each row's buttons open the report
 * or the form screen through resultLauncher, and a RESULT_OK return reloads the whole list. Any
 * menu item closes the screen.
 */
package np.com.softwel.nwash_wq.nwash.activities

import ui.adapter.RowAdapter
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
import app.geo.LatLng
import app.model.Feature
import app.geo.projection.GeoMath
import app.localdb.countRecords
import app.localdb.findAttribute
import app.localdb.firstLatLng
import app.sanitary.WaterQualitySample
import app.storage.ViewIds
import kotlin.math.roundToInt
import np.com.softwel.nwash_wq.R

class WaterQualityListActivity : AppCompatActivity() {

    /**
     * Replaced on every loadSamples call; being lateinit, reading it before the first load in
     * onCreate throws.
     */
    lateinit var samples  : ArrayList<WaterQualitySample>

    /**
     * Fills one recycled row view; position is zero-based, so the first row shows serial 1.
     */
    private fun bindRow(view: View, data: WaterQualitySample, position: Int) {

        val myLocation = LocationProvider.lastLocation

        val sn             = view.findViewById(R.id.tv_sn) as TextView
        val pointName      = view.findViewById(R.id.tv_point_name) as TextView
        val pointType      = view.findViewById(R.id.tv_point_type) as TextView
        val datasetCount   = view.findViewById(R.id.tv_dataset_count) as TextView
        val distance       = view.findViewById(R.id.tv_distance) as TextView
        val viewReportBtn  = view.findViewById(R.id.btnViewReport) as ImageButton
        val editReportBtn  = view.findViewById(R.id.btnEditReport) as ImageButton

        sn.text   = (position+1).toString()
        // The non-null assertion throws if no point record exists for the sample's pointId.
        val pointRecord = Feature.findById(data.pointId)!!
        val pointNameAttr = pointRecord.findAttribute("Name")
        val name = pointNameAttr?.value?.trim() ?: ""

        val pointTypeAttr = pointRecord.findAttribute("Point Type")
        // A missing attribute falls back to the record's layerName; the check below also catches
        // an attribute that trims to an empty string.
        val type = pointTypeAttr?.value?.trim() ?: pointRecord.layerName
        // Fall back to the record's type label when the attribute is blank
        val shownType = if (type.isNullOrBlank())
            pointRecord.layerName
        else
            type
        pointName.text = name
        pointType.text = shownType

        datasetCount.text = pointRecord.countRecords().toString()

        // With no known location the distance text is not set in this call.
        if (myLocation!=null) {
            val pointDistance = GeoMath.distance(
                pointRecord.firstLatLng(),
                LatLng(myLocation.latitude,myLocation.longitude)
            )
            // Rounded to a whole number for display, e.g. 152.6 becomes 153.
            distance.text = pointDistance.roundToInt().toString()
        }

        // Only samples whose isNew flag is true can be edited from the list.
        if (data.isNew) {
            editReportBtn.visibility = View.VISIBLE
        } else {
            editReportBtn.visibility = View.GONE
        }


        viewReportBtn.setOnClickListener {
            val intent = Intent(this, WaterQualityReportActivity::class.java)
            intent.putExtra("SampleUUID", data.uuid)
            resultLauncher.launch(intent)
        }

        editReportBtn.setOnClickListener {
            // Opens the form on an existing sample, so IsNewSample is false and the point and
            // sample identifiers are passed along.
            val intent = Intent(this, WaterQualityFormActivity::class.java)
            intent.putExtra("PointUUID",data.pointId)
            intent.putExtra("SampleCode",data.sampleCode)
            intent.putExtra("SampleUUID",data.uuid)
            intent.putExtra("IsNewSample",false)
            intent.putExtra("PointType",data.pointType)
            intent.putExtra("LabTest", data.labTest)
            resultLauncher.launch(intent)
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the result API requires; any result code other than RESULT_OK leaves the list unchanged.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ){ result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> loadSamples()
        }
    }

    /**
     * Each call builds a fresh adapter that casts every item to WaterQualitySample before binding
     * it.
     */
    private fun setupList(rv: RecyclerView, list: ArrayList<WaterQualitySample>) {
        val adapter = object : RowAdapter(R.layout.list_sampling_points_layout) {
            override fun bindItem(position: Int, viewHolder: RecyclerView.ViewHolder, data: Any) =
                bindRow(viewHolder.itemView, data as WaterQualitySample, position)
        }

        rv.adapter = adapter
        rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rv.layoutManager = LinearLayoutManager(this)
        adapter.setItems(list)
        rv.setHasFixedSize(true)
        adapter.notifyDataSetChanged()
    }

    /**
     * Read everything again and rebind the list; also called after a child screen returns
     * RESULT_OK.
     */
    fun loadSamples() {
        samples = WaterQualitySample.getAll()

        val recyclerView = findViewById<RecyclerView>(ViewIds.rv_sampling_points)
        setupList(recyclerView, samples)
        if (samples.size > 0){
            findViewById<TextView>(ViewIds.tv_empty).visibility = View.GONE
        } else
            findViewById<TextView>(ViewIds.tv_empty).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_quality_list)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        setTitle("Water Quality")
        findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)!!
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        loadSamples()
    }

    /**
     * Every menu item, including the up arrow, simply closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

}
