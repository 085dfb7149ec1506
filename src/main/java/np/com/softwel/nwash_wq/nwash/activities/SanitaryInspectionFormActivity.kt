/*
 * Shows one sanitary inspection for a point as a list of questions, each answered through a
 * spinner, and saves the answers as a new sample or over an existing one. onCreate reads the
 * point, sample and mode from the intent, loads the entries into the items list and binds each row
 * with bindInspectionRow. Each row's spinner listener writes the chosen answer back into that
 * row's entry. Location fixes from NmeaParser arrive only between onStart and onStop and are kept
 * in three fields that createNewSample needs. On save, every entry becomes an InspectionValue tied
 * to a sample UUID, and a successful save or delete returns RESULT_OK to the caller.
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.model.Feature
import app.localdb.findIncompleteItems
import app.sanitary.InspectionEntry
import app.sanitary.InspectionSample
import app.sanitary.InspectionValue
import app.storage.ViewIds
import dialogs.ConfirmDialog
import np.com.softwel.nwash_wq.R
import ui.adapter.RowAdapter as SimpleListAdapter
import java.util.UUID

class SanitaryInspectionFormActivity : AppCompatActivity(), LocationListener {

    /**
     * Stays null for a new inspection and is set in onCreate only when an existing sample is
     * opened; the menu, the save button and row binding check its isNew flag.
     */
    var sample: InspectionSample? = null
        private set
    /**
     * Chooses the save path: true creates a new InspectionSample, false rewrites the values under
     * the sample UUID this form was opened with.
     */
    private var isNewSample = false

    /**
     * Holds the last fix from onPointChanged; createNewSample reads all three still at 0.0 as no
     * fix yet.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    private var accuracy = 0.0

    private var pointUuid: String = ""
    private var pointType: String = ""
    private var sampleUuid: String = ""
    /**
     * Holds one entry per incomplete question of the point, in load order; row position n binds
     * items[n], and that row's spinner listener edits the entry in place.
     */
    val items: ArrayList<InspectionEntry> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sanitary_inspection_form)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        title = "Sanitary Inspection"

        findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow = ContextCompat.getDrawable(this@SanitaryInspectionFormActivity, R.drawable.ic_arrow_back_white_24dp )
        upArrow!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // Both point extras are required: a missing one makes !! throw, and the activity fails to
        // open.
        pointUuid = intent.getStringExtra("PointUUID")!!
        // Without a SampleUUID extra a random UUID is generated, and loadItems still looks up
        // stored values under it.
        sampleUuid = intent.getStringExtra("SampleUUID") ?: UUID.randomUUID().toString()
        pointType = intent.getStringExtra("PointType")!!
        // A missing IsNewSample extra counts as a new sample.
        isNewSample = intent.getBooleanExtra("IsNewSample", true)

        // An existing sample must be found, or !! throws; once its isNew flag is false the save
        // button is hidden and rows become read-only.
        if (!isNewSample) {
            sample = InspectionSample.findByUuid(sampleUuid)
            if (!sample!!.isNew)
                findViewById<Button>(ViewIds.btn_save).visibility = View.GONE
        }

        // The adapter must be set before loadItems runs, because loadItems casts it to
        // SimpleListAdapter to hand over the items.
        findViewById<RecyclerView>(ViewIds.rv_inspection_items).adapter = object : SimpleListAdapter(R.layout.list_sanitary_inspection_item) {
            override fun bindItem(position: Int, item: RecyclerView.ViewHolder, data: Any) {
                bindInspectionRow(position, item.itemView)
            }
        }

        findViewById<RecyclerView>(ViewIds.rv_inspection_items).addItemDecoration(
            DividerItemDecoration(
                this@SanitaryInspectionFormActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        findViewById<RecyclerView>(ViewIds.rv_inspection_items).layoutManager =
            LinearLayoutManager(this@SanitaryInspectionFormActivity)

        loadItems()

        // saveSample turns every failure into false, so the two toasts are the only feedback;
        // RESULT_OK on success lets the calling list reload.
        findViewById<Button>(ViewIds.btn_save).setOnClickListener {
            if (saveSample()) {
                Toast.makeText(applicationContext, "Saved Successfully", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(applicationContext, "Not Saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The delete menu appears only for an existing sample whose isNew flag is still true; a new,
     * unsaved form has sample null and gets no menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (sample != null)
            if (sample!!.isNew) {
                menuInflater.inflate(R.menu.wq_menu, menu)
                return true
            }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Any item other than delete, the up arrow included, closes the form without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Deletion waits for the dialog: only its positive action deletes the sample, sets
            // RESULT_OK and closes the form.
            R.id.action_wq_delete -> {
                if (sample != null) {
                    if (sample!!.isNew) {
                        val dialog = ConfirmDialog
                            .createWithText("Delete Sample", "Delete This Sample?", "Yes", "No", true)
                        dialog.setPositiveCondition {
                            sample!!.delete()
                            setResult(RESULT_OK)
                            finish()
                            true
                        }

                        dialog.show(supportFragmentManager, "")
                    }
                }
            }
            else -> {
                finish()
            }
        }


        return true
    }

    /**
     * Paired with onStop, so fixes update latitude, longitude and accuracy only while the form is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        NmeaParser.addListener(this)
    }

    override fun onStop() {
        NmeaParser.removeListener(this)
        super.onStop()
    }

    /**
     * Binds row position to items[position]. Numbering is 1-based, and the spinner lists that
     * entry's options and starts on its stored value.
     */
    private val bindInspectionRow: (Int, view: View) -> Unit = { position, view: View ->
        val snView = view.findViewById<TextView>(R.id.tv_sn)
        val questionView = view.findViewById<TextView>(R.id.tv_si_question)

        val status = view.findViewById<Spinner>(R.id.sp_status)

        snView.text = (position + 1).toString()
        questionView.text = items[position].question

        val spinnerSource: ArrayList<String> = items[position].options
        val sourceAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this@SanitaryInspectionFormActivity,
            R.layout.custom_spinner,
            spinnerSource
        )
        sourceAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown)
        status.adapter = sourceAdapter
        selectSpinnerValue(status, items[position].value)


        // existing samples that may not be edited are read-only
        if (!isNewSample) {
            if (!sample!!.isNew) {
                status.isEnabled = false
            }
        }

        status.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner also reports its initial selection after layout, so the shown option is
            // written back even without a touch; the given placeholder option is stored as "".
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                items[position].value =
                    this@SanitaryInspectionFormActivity.getSpinnerValue(
                        status,
                        "छान्नुहोस्"
                    )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * Rebuilds items from scratch, and clearing first keeps a reload from doubling the rows.
     */
    private fun loadItems() {

        items.clear()
        // The point must exist, or !! throws.
        val feature = Feature.findById(pointUuid)!!

        val sampleItems = feature.findIncompleteItems();
        // Each question takes the first stored value whose questionId equals its id, and a
        // question with no match gets an entry built with null. Example: stored values for
        // question ids 3 and 7 give questions 3 and 7 their answers and leave question 5 with
        // null.
        val storedValues = InspectionValue.findBySampleUuid(sampleUuid)

        for (item in sampleItems) {

            var entryItem: InspectionEntry

            var entryValue: InspectionValue? = null
            for (value in storedValues) {
                if (value.questionId == item.id) {
                    entryValue = value
                    break
                }
            }

            entryItem = InspectionEntry(item, entryValue)

            items.add(entryItem)
        }

        (findViewById<RecyclerView>(ViewIds.rv_inspection_items).adapter as SimpleListAdapter).setItems(items)
        (findViewById<RecyclerView>(ViewIds.rv_inspection_items).adapter as SimpleListAdapter).notifyDataSetChanged()
    }

    /**
     * Only keeps the latest fix; nothing is saved here.
     */
    override fun onPointChanged(location: GeoPoint) {
        latitude = location.latitude
        longitude = location.longitude
        accuracy = location.accuracy

    }

    // the placeholder first item counts as no selection
    fun getSpinnerValue(spinner: Spinner, firstItem: String): String {
        val string: String = spinner.selectedItem.toString()
        return if (string == firstItem) "" else string
    }

    /**
     * Selects the first option equal to value, and if none matches the spinner keeps its current
     * position. A value of "0" then forces position 0, even when a "0" option sits elsewhere.
     * Example: options [placeholder, "Yes", "No"] with value "No" select position 2.
     */
    fun selectSpinnerValue(spinner: Spinner, value: String) {
        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i) == value) {
                spinner.setSelection(i)
                break
            }
        }

        if (value.isNotEmpty() && !value.isBlank()) {
            if (value == "0") spinner.setSelection(0)
        }
    }

    /**
     * Any exception from either path, the missing-location one included, becomes false.
     */
    private fun saveSample(): Boolean {
        try {
            if (isNewSample)
                createNewSample()
            else
                updateItems()
        } catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * Saves every entry, answered or not, under the sample UUID this form was opened with.
     */
    fun updateItems() {
        items.forEach {
            val value = it.toValue()
            value.sampleUuid = sampleUuid
            value.save()
        }
    }

    /**
     * Writes the sample first, then one value per entry under that new sample's own uuid.
     */
    fun createNewSample() {
        // All three still at their 0.0 defaults means no fix has arrived yet: nothing is saved, and
        // saveSample reports it as not saved.
        if (latitude == 0.0 && longitude == 0.0 && accuracy == 0.0) {
            Toast.makeText(this, "Location not available!", Toast.LENGTH_SHORT).show()
            throw IllegalStateException("Location not available")
        }

        val sample = InspectionSample()
        sample.pointId = pointUuid
        sample.pointType = pointType
        sample.latitude = latitude
        sample.longitude = longitude
        sample.elevation = accuracy
        sample.time = System.currentTimeMillis()
        sample.save()

        items.forEach {
            val value = it.toValue()
            value.sampleUuid = sample.uuid
            value.save()
        }
    }

    /**
     * These LocationListener callbacks are not used by this form and do nothing.
     */
    override fun onFileReceived(fileName: String, size: Long) {}

    override fun onReset() {}


}
