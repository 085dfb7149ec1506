/*
 * Shows a form for creating or editing one water quality sample at a point, and saves it with its
 * measured values and up to four photos. onCreate reads the intent extras and, when editing, loads
 * the stored sample. It then builds three field lists grouped by parameter category, fills the
 * date, time and photo slots, and wires the buttons. While the activity is started it listens for
 * GPS fixes from NmeaParser, which overwrite the displayed position and distance. Photos travel
 * from the camera into a temp file, are scaled, rotated and recompressed, and are kept as JPEG
 * bytes in each ImageView's tag until save. Save either inserts a new sample or updates the loaded
 * one, then writes every field value, storing blanks as "-999".
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser

import app.localdb.Lab
import app.localdb.LocalDataCache
import app.localdb.ProjectDatabaseHelper

import app.sanitary.FieldValueEntry
import app.sanitary.WaterQualityItem
import app.sanitary.WaterQualitySample
import app.sanitary.WaterQualityValue

import app.storage.LatLngHeight
import app.storage.UnitFormatter
import app.storage.ViewIds
import app.storage.getTempFolder

import app.model.Feature
import dialogs.ConfirmDialog
import dialogs2.LabSelectDialog
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.nwash.ExpandedListView
import ui.adapter.FieldAdapter
import app.geo.LatLng
import app.geo.projection.GeoMath

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DecimalFormat
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * Also acts as a LocationListener, so NmeaParser can push position fixes and file events into the
 * form.
 */
class WaterQualityFormActivity : AppCompatActivity(), LocationListener {

    /**
     * Null for a new sample until createSample builds it. When editing, it is loaded in onCreate
     * and then dereferenced with !! by updateSample, updateDateTime and the location setup.
     */
    private var sample: WaterQualitySample? = null

    /**
     * Assigned only in setupLists. onTestModeChanged and both save paths use them, so setupLists
     * must run before the radio listener can fire.
     */
    private lateinit var wqsPhyAdapter: FieldAdapter
    private lateinit var wqsChemAdapter: FieldAdapter
    private lateinit var wqsMicroAdapter: FieldAdapter

    /**
     * For a new sample this is the current time truncated to the minute by updateDateTime.
     * createSample copies it into samplingTime.
     */
    private var sampleTime: Long = 0L

    // GPS Data
    private var latitude: Double = 0.0
    /**
     * These start from the intent extras and are replaced by the stored position when editing,
     * then by each GPS fix. createSample treats latitude, longitude and elevation all exactly 0.0
     * as no location.
     */
    private var longitude: Double = 0.0
    private var elevation: Double = 0.0

    /**
     * Eight decimals for degrees and three for metres: latitude 27.5 shows as "27.50000000" and
     * elevation 1300 as "1300.000".
     */
    private val coordFormat = DecimalFormat("0.00000000")
    private val elevationFormat = DecimalFormat("0.000")

    /**
     * The photo slot chosen in takePhoto. onActivityResult writes the captured image back into it.
     */
    private var pendingPhotoView: ImageView? = null

    // Photo variables
    private val photoRequestCode = 1
    /**
     * Absolute path of the temp JPEG the camera writes to. Each failure or cancel path deletes the
     * file or resets this to "".
     */
    private var photoPath: String = ""
    /**
     * Passed to the camera as EXTRA_OUTPUT and read back in onActivityResult to load the bitmap.
     */
    private var photoUri: Uri? = null


    /**
     * True during the two-second window after a first back press; a second press within it leaves
     * the screen.
     */
    private var exitPending = false

    /**
     * The random default is always replaced by the SampleUUID extra in onCreate. Existing values
     * are looked up by this uuid, and each field entry is tagged with it.
     */
    private var sampleUuid: String = UUID.randomUUID().toString()
    private var sampleCode: String = ""
    private var pointUuid: String = ""
    private var pointType: String = ""
    /**
     * Chooses the title, the source of position and sampling time, and whether save calls
     * createSample or updateSample.
     */
    private var isNewSample: Boolean = true
    /**
     * Position of the feature's first point. It stays null when the feature or its points are
     * missing, and distanceToSample then returns -1.
     */
    private var site: LatLngHeight? = null

    /**
     * Used by the delete dialog and the lab picker callback to reach the current sample from
     * inside lambdas.
     */
    fun getSample(): WaterQualitySample? {
        return sample
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The steps below depend on order: the sample must be loaded before the position, date and
        // photo fields read it. The adapters must exist before the lab-test radio button is
        // checked.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_water_quality_form)

        // All four string extras are required; if one is missing, onCreate stops with a
        // NullPointerException.
        sampleUuid = intent.getStringExtra("SampleUUID")!!
        sampleCode = intent.getStringExtra("SampleCode")!!
        pointUuid = intent.getStringExtra("PointUUID")!!
        pointType = intent.getStringExtra("PointType")!!
        // Boolean and coordinate extras fall back to true and 0.0 when absent.
        isNewSample = intent.getBooleanExtra("IsNewSample", true)
        latitude = intent.getDoubleExtra("Latitude", 0.0)
        longitude = intent.getDoubleExtra("Longitude", 0.0)
        elevation = intent.getDoubleExtra("Elevation", 0.0)

        // Only the feature's first point is used as the site for distance display.
        var feature = Feature.findById(pointUuid)
        site = feature?.points?.firstOrNull()?.let { LatLngHeight(it.lat, it.lon, it.elv) }

        val toolbar = findTb(ViewIds.toolbar)

        setSupportActionBar(toolbar)
        title = if (isNewSample)
            "New Water Quality Sample"
        else
            "Edit Water Quality Sample"

        if (!isNewSample) {
            // When editing, the sample is expected to exist, because the next block dereferences
            // it with !!.
            sample = WaterQualitySample.findByUuid(sampleUuid)
        }

        // Map the location variables
        if (!isNewSample) {
            latitude = sample!!.latitude
            longitude = sample!!.longitude
            elevation = sample!!.elevation
        }

        // Initial display before any GPS fix; onPointChanged rewrites the same three views with
        // the same formats.
        findTv(ViewIds.tv_latitude).text = "Lat: " + coordFormat.format(latitude) + '\u00B0'
        findTv(ViewIds.tv_longitude).text = "Lon: " + coordFormat.format(longitude) + '\u00B0'
        findTv(ViewIds.tv_elevation).text = "Elv: " + elevationFormat.format(elevation) + "m"

        // Action Bar
        findTb(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        // The back arrow is tinted white so it matches the white toolbar title set above.
        backIcon!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(backIcon)

        // Field Values
        setupLists()

        // Runs after the sample is loaded, since the edit case reads samplingTime from it.
        updateDateTime()

        // Photo pickers
        populateFields()

        // Buttons
        findBtn(ViewIds.btn_save).setOnClickListener{ onSaveClicked(it) }

        // Scroll to top
        findSv(ViewIds.scroll_view).isSmoothScrollingEnabled = true
        // Puts the form at its top after the lists and photos have been laid out.
        findSv(ViewIds.scroll_view).fullScroll(ScrollView.FOCUS_UP)

        // The listener is attached before the next lines change the buttons. A resulting state
        // change of the lab-test button then reaches onTestModeChanged and sets the adapters'
        // checkMode and the value header.
        findRb(ViewIds.rb_lab_test).setOnCheckedChangeListener{
                button, isChecked: Boolean ->
            onTestModeChanged(button, isChecked)
        }

        // Mode
        findRb(ViewIds.rb_lab_test).isChecked = true
        // The LabTest extra defaults to true; false selects the field-test button instead.
        if (!intent.getBooleanExtra("LabTest", true)) findViewById<RadioButton>(R.id.rb_field_test).isChecked = true

        findBtn(ViewIds.btn_select_lab).setOnClickListener{ openLabPicker(it) }

        findTv(ViewIds.tv_sample_code).text = sampleCode
    }

    @SuppressLint("SetTextI18n")
    override fun onPointChanged(point: GeoPoint) {
        latitude = point.latitude
        longitude = point.longitude
        elevation = point.altitude

        findTv(ViewIds.tv_latitude).text = "Lat: " + coordFormat.format(latitude) + '\u00B0'
        findTv(ViewIds.tv_longitude).text = "Lon: " + coordFormat.format(longitude) + '\u00B0'
        findTv(ViewIds.tv_elevation).text = "Elv: " + elevationFormat.format(elevation) + "m"

        // -1.0 is distanceToSample's marker for an unknown site and is shown as "-"; any other
        // result is formatted as a rounded distance.
        if (distanceToSample() == -1.0)
            findTv(ViewIds.tv_distance).text = "Distance: -"
        else
            findTv(ViewIds.tv_distance).text = "Distance: " + UnitFormatter.formatDistanceRounded(distanceToSample())
    }

    /**
     * Required by LocationListener; this form ignores file transfers.
     */
    override fun onFileReceived(fileName: String, size: Long) {

    }

    /**
     * Required by LocationListener; a reset keeps the last shown position.
     */
    override fun onReset() {

    }

    /**
     * The delete menu is inflated only for a loaded sample whose isNew flag is set; otherwise the
     * default menu is used. Returning true makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if(sample != null){
            if(sample!!.isNew)
                menuInflater.inflate(R.menu.wq_menu, menu)
            else
                return super.onCreateOptionsMenu(menu)
        }
        else{
            return super.onCreateOptionsMenu(menu)
        }

        return true
    }

    /**
     * Delete is offered only for a loaded sample with isNew set. Any other item, including the
     * toolbar's up arrow, simply finishes without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_wq_delete -> if (sample != null) {
                if (sample!!.isNew) {
                    val dialog =
                        ConfirmDialog.createWithText("Delete Sample", "Delete This Sample?", "Yes", "No", true)
                    // Confirming deletes the sample, reports RESULT_OK so the caller can refresh,
                    // and closes the form.
                    dialog.setPositiveCondition {
                        getSample()!!.delete()
                        setResult(RESULT_OK)
                        finish()
                        true
                    }
                    dialog.show(supportFragmentManager, "")

                }
            }

            else -> finish()
        }
        return true
    }

    override fun onDestroy() {
        // Removed again here in case onStop did not run; removing a listener twice is expected to
        // be harmless for NmeaParser.
        NmeaParser.removeListener(this)
        super.onDestroy()
    }


    override fun onStart() {
        super.onStart()
        // Fixes are received only while the activity is visible, between onStart and onStop.
        NmeaParser.addListener(this)
    }

    override fun onStop() {
        NmeaParser.removeListener(this)
        super.onStop()
    }

    /**
     * Pairs every parameter type with its stored value for this sample; for a new sample there are
     * no stored values. Each pair goes into the physical, chemical or microbiological list.
     * Categories are compared in lowercase, so "Physical" matches; a type in any other category is
     * not shown.
     */
    fun setupLists() {
        val itemTypes = WaterQualityItem.getAll()
        val values = WaterQualityValue.findBySampleUuid(sampleUuid)

        val physicalFields = mutableListOf<FieldValueEntry>()
        val chemicalFields = mutableListOf<FieldValueEntry>()
        val microFields = mutableListOf<FieldValueEntry>()

        val db = ProjectDatabaseHelper(this)
        val localData: LocalDataCache = db.loadAllLocalData()
        // A new sample has no saved lab, so the lookup uses "". In that case no lab is preselected
        // unless one matches that uuid.
        val savedLab: String = when (sample) {
            null -> ""
            else -> {
                sample!!.labUuid
            }
        }
        val lookup = localData.findLabByUuid(savedLab)
        // A found lab becomes the lab uuid for createSample and is shown by name.
        if (lookup != null) {
            setLookupValue(lookup.uuid)
            findTv(ViewIds.tv_lab).text = lookup.name
        }

        for (t in itemTypes) {
            // Null when the sample has no value yet for this parameter; FieldValueEntry receives
            // that null.
            val value = findValue(t.id, values)

            val e : FieldValueEntry = FieldValueEntry(t, value)

            // updateSample relies on this uuid being carried by each entry, because it saves
            // values without setting the sample uuid.
            e.sampleUuid = sampleUuid

            if(t.category.lowercase(Locale.ROOT) == "physical") {
                physicalFields.add(e)
            }

            if(t.category.lowercase(Locale.ROOT) == "chemical"){
                chemicalFields.add(e)
            }

            if(t.category.lowercase(Locale.ROOT) == "microbiological"){
                microFields.add(e)
            }
        }

        wqsPhyAdapter = FieldAdapter(this, physicalFields, true)
        wqsChemAdapter = FieldAdapter(this, chemicalFields, true)
        wqsMicroAdapter = FieldAdapter(this, microFields, true)

        bindAdapter(wqsPhyAdapter, findLv(ViewIds.rv_wqs_physical))
        bindAdapter(wqsChemAdapter, findLv(ViewIds.rv_wqs_chemical))
        bindAdapter(wqsMicroAdapter, findLv(ViewIds.rv_wqs_microbiological))

        bindToggle(findTv(ViewIds.tv_physical), findLv(ViewIds.rv_wqs_physical))
        bindToggle(findTv(ViewIds.tv_chemical), findLv(ViewIds.rv_wqs_chemical))
        bindToggle(findTv(ViewIds.tv_microbiological), findLv(ViewIds.rv_wqs_microbiological))
        // The photo block collapses and expands in the same way as the three lists.
        bindToggle(findTv(ViewIds.tv_images), findLn(ViewIds.v_images))

    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as hidden and is shown on the next
     * click. The right-hand icon is a plus while collapsed and a hide icon while expanded.
     */
    fun bindToggle(textView: TextView, view: View){
        textView.setOnClickListener {
            if(view.visibility == View.VISIBLE) {
                view.visibility = View.GONE
                textView.setCompoundDrawablesWithIntrinsicBounds( 0,0, R.drawable.ic_plus,0)
            }
            else{
                view.visibility = View.VISIBLE
                textView.setCompoundDrawablesWithIntrinsicBounds( 0,0, R.drawable.ic_hide,0)
            }
        }
    }

    private fun bindAdapter(adapter: FieldAdapter, rv: ListView) {
        rv.adapter = adapter
    }

    /**
     * Each finder casts to its return type through findViewById's type parameter; an id bound to
     * another view type throws ClassCastException.
     */
    private fun findTb(id: Int): Toolbar {
        return findViewById(id)!!
    }

    private fun findTv(id: Int): TextView {
        return findViewById(id)!!
    }

    private fun findSv(id: Int): ScrollView {
        return findViewById(id)!!
    }

    private fun findRb(id: Int): RadioButton {
        return findViewById(id)!!
    }

    private fun findLn(id: Int): LinearLayout {
        return findViewById(id)!!
    }

    /**
     * ExpandedListView must extend ListView, because these results are passed to bindAdapter.
     */
    private fun findLv(id: Int): ExpandedListView {
        return findViewById(id)!!
    }

    private fun findTi(id: Int): EditText {
        return findViewById(id)!!
    }

    private fun findIv(id: Int): ImageView {
        return findViewById(id)!!
    }

    private fun findBtn(id: Int): Button {
        return findViewById(id)!!
    }

    /**
     * Linear search returning the first value with the given parameter id, or null when none
     * matches.
     */
    private fun findValue(parameterId: Int, values: Iterable<WaterQualityValue>): WaterQualityValue? {
        for (v in values) {
            if (v.parameterId == parameterId)
                return v
        }
        return null
    }

    private fun onSaveClicked(view: View) {
        if (isNewSample)
            createSample()
        else
            updateSample()
    }

    /**
     * Nothing is saved and the form stays open until some position other than exactly (0, 0, 0) is
     * known. A field test records its testing time as the sampling time; a lab test starts with 0.
     */
    fun createSample() {
        // Check for GPS readings
        if (latitude == 0.0 && longitude == 0.0 && elevation == 0.0) {
            Toast.makeText(this, "Location not available!", Toast.LENGTH_SHORT).show()
        }
        else {
            sample = WaterQualitySample()
            sample!!.pointId = pointUuid
            sample!!.pointType = pointType
            sample!!.latitude = latitude
            sample!!.longitude = longitude
            sample!!.elevation = elevation
            sample!!.samplingTime = sampleTime
            sample!!.labUuid = lookupValue
            sample!!.sampleCode = sampleCode
            sample!!.labTest = findRb(ViewIds.rb_lab_test).isChecked
            if(!sample!!.labTest)
                sample!!.testingTime = sample!!.samplingTime
            else
                sample!!.testingTime = 0L

            // Photo Descriptions
            sample!!.descPhoto1 = findTi(ViewIds.et_photo_desc_1).text.toString()
            sample!!.descPhoto2 = findTi(ViewIds.et_photo_desc_2).text.toString()
            sample!!.descPhoto3 = findTi(ViewIds.et_photo_desc_3).text.toString()
            sample!!.descPhoto4 = findTi(ViewIds.et_photo_desc_4).text.toString()

            // Photos
            sample!!.photo1 = findIv(ViewIds.iv_photo_1).tag as? ByteArray
            sample!!.photo2 = findIv(ViewIds.iv_photo_2).tag as? ByteArray
            sample!!.photo3 = findIv(ViewIds.iv_photo_3).tag as? ByteArray
            sample!!.photo4 = findIv(ViewIds.iv_photo_4).tag as? ByteArray

            // The sample is inserted before its values so that its uuid exists when each value is
            // linked below.
            sample!!.insert()

            // Save the field values
            val physicalValues = wqsPhyAdapter.getFields()
            for (value in physicalValues) {
                // Blank entries are stored as "-999", so every parameter gets a saved row. For
                // example, an empty pH field is saved with value "-999".
                val v = value.toValue()

                if(v.value == "")
                    v.value = "-999"

                // Values are linked through the new sample's uuid rather than the sampleUuid
                // field.
                v.sampleUuid = sample!!.uuid
                v.save()
            }

            val chemicalValues = wqsChemAdapter.getFields()
            for (value in chemicalValues) {
                val v = value.toValue()
                if(v.value == "")
                    v.value = "-999"
                v.sampleUuid = sample!!.uuid
                v.save()
            }

            val microValues = wqsMicroAdapter.getFields()
            for (value in microValues) {
                val v = value.toValue()
                if(v.value == "")
                    v.value = "-999"
                v.sampleUuid = sample!!.uuid
                v.save()
            }


            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Only photos, descriptions, test mode and testing time change here; position and sampling
     * time keep their stored values. The lab uuid is written straight into the sample by the lab
     * picker.
     */
    fun updateSample() {
        val sample = sample!!
        // Photo Descriptions
        sample.descPhoto1 = findTi(ViewIds.et_photo_desc_1).text.toString()
        sample.descPhoto2 = findTi(ViewIds.et_photo_desc_2).text.toString()
        sample.descPhoto3 = findTi(ViewIds.et_photo_desc_3).text.toString()
        sample.descPhoto4 = findTi(ViewIds.et_photo_desc_4).text.toString()

        // Photos
        sample.photo1 = findIv(ViewIds.iv_photo_1).tag as? ByteArray
        sample.photo2 = findIv(ViewIds.iv_photo_2).tag as? ByteArray
        sample.photo3 = findIv(ViewIds.iv_photo_3).tag as? ByteArray
        sample.photo4 = findIv(ViewIds.iv_photo_4).tag as? ByteArray

        // The old mode has to be read before it is overwritten, so the field-to-lab switch can be
        // detected below.
        val wasFieldTest = !sample.labTest
        sample.labTest = findRb(ViewIds.rb_lab_test).isChecked

        // As on create, a field test is tested at the moment of sampling. A lab test keeps its
        // stored testing time; a field test switched to lab test starts again at 0.
        if(!sample.labTest)
            sample.testingTime = sample.samplingTime
        else if (wasFieldTest)
            sample.testingTime = 0L

        sample.update()

        // As in createSample, blanks become "-999". Each value keeps the sample uuid its entry
        // received in setupLists.
        val physicalValues = wqsPhyAdapter.getFields()
        for (value in physicalValues) {
            val v = value.toValue()
            if(v.value == "")
                v.value = "-999"

            v.save()
        }

        val chemicalValues = wqsChemAdapter.getFields()
        for (value in chemicalValues) {
            val v = value.toValue()
            if(v.value == "")
                v.value = "-999"

            v.save()
        }

        val microValues = wqsMicroAdapter.getFields()
        for (value in microValues) {
            val v = value.toValue()
            if(v.value == "")
                v.value = "-999"
            v.save()
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * An empty slot goes straight to the camera. Otherwise the list items map by index: 0 views, 1
     * retakes, and any other index deletes.
     */
    fun showPhotoOptions(imgView: ImageView) {
        if (imgView.tag == null) { // no photos
            takePhoto(imgView)
            return
        }

        val items = arrayOf<CharSequence>(
            getString(R.string.view_photo),
            getString(R.string.take_new_photo),
            getString(R.string.delete_photo)
        )
        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    // Viewing writes the bytes to a fixed Photo.jpg in the temp folder, so each
                    // view overwrites the previous one. The file is shared through the app's
                    // ".provider" FileProvider with read permission granted to the viewer.
                    val photo = imgView.tag as ByteArray

                    // Save file to temp folder
                    val photoFile = File(getTempFolder(), "Photo.jpg")
                    photoFile.writeBytes(photo)

                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val photoURI = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".provider",
                        File(getTempFolder(), "Photo.jpg")
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(photoURI, "image/*")
                    startActivity(intent)
                }
                1 -> takePhoto(imgView)
                else -> {
                    val alert = AlertDialog.Builder(this)
                    alert.setIcon(R.drawable.ic_warning_black_36dp)
                    alert.setTitle(R.string.delete_photo)
                    alert.setMessage(getString(R.string.delete_photo_msg))

                    alert.setPositiveButton(R.string.yes) { d, _ ->
                        setPhoto(imgView, null)
                        Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show()
                    }

                    alert.setNegativeButton(R.string.no, null)

                    alert.show()
                }
            }
        }
        builder.show()
    }

    fun takePhoto(imgView: ImageView) {
        // Recorded first so onActivityResult knows which slot to fill. If the folder cannot be
        // created, the method returns silently and no camera starts.
        pendingPhotoView = imgView

        val callCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val photoFolder = getTempFolder()
        if (!photoFolder.exists()) {
            //Make the directory
            if (!photoFolder.mkdirs())
                return
        }

        // A millisecond timestamp name keeps successive captures from reusing the same file.
        photoPath = File(getTempFolder(), System.currentTimeMillis().toString() + ".jpg").absolutePath

        val file = File(photoPath)

        // Let the camera write into the temp file
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        {
            photoUri = Uri.fromFile(file)
            callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }
        else
        {
            photoUri = FileProvider.getUriForFile(applicationContext, applicationContext.applicationContext.packageName + ".provider", file)
            callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            callCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            callCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        // When no app can handle image capture, nothing happens and the user gets no message.
        if (callCameraIntent.resolveActivity(packageManager) != null)
            startActivityForResult(callCameraIntent, photoRequestCode)
    }

    /**
     * The four handlers differ only in which slot they pass to showPhotoOptions.
     */
    fun onPhoto1Click(view: View) {
        val imgView = findIv(ViewIds.iv_photo_1)
        showPhotoOptions(imgView)
    }

    fun onPhoto2Click(view: View) {
        val imgView = findIv(ViewIds.iv_photo_2)
        showPhotoOptions(imgView)
    }

    fun onPhoto3Click(view: View) {
        val imgView = findIv(ViewIds.iv_photo_3)
        showPhotoOptions(imgView)
    }

    fun onPhoto4Click(view: View) {
        val imgView = findIv(ViewIds.iv_photo_4)
        showPhotoOptions(imgView)
    }

    override fun onBackPressed() {
        // The first press only warns and opens a two-second window; a second press inside it
        // performs the normal back action and discards unsaved input.
        if(!exitPending) {
            exitPending = true
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()

            // Reset exit
            Handler().postDelayed({
                resetExitPending()
            }, 2000)
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Resets exit pending
     */
    private fun resetExitPending() {
        exitPending = false
    }

    /**
     * A successful capture is loaded from photoUri and scaled to 1200 pixels wide. It is rotated
     * according to the EXIF orientation of the file, compressed to JPEG at quality 70 and placed
     * in the pending slot. Every other result or request code deletes the temp file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var image: Bitmap
        if (resultCode == RESULT_OK && requestCode == photoRequestCode) {
            try {
                image = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, photoUri) ?: run {
                    Toast.makeText(applicationContext, "Some thing went wrong", Toast.LENGTH_SHORT).show()
                    return
                }

                // Keeps the shape at width 1200: a 4000x3000 photo gives ratio 0.75 and becomes
                // 1200x900. Smaller photos are scaled up.
                val aspectRatio: Float = image.height.toFloat() / image.width
                val width = 1200
                val height = (width * aspectRatio).toInt()
                image = Bitmap.createScaledBitmap(image, width, height, false)


            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                photoPath = ""
                return
            } catch (e: IOException) {
                val f = File(photoPath)
                if (f.exists()) {
                    if (f.delete())
                        photoPath = ""
                }
                e.printStackTrace()
                return
            }

            // Orientation is read from the file on disk rather than from the bitmap, which carries
            // no EXIF data.
            val ei: ExifInterface
            try {
                ei = ExifInterface(photoPath)
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }

            try {
                val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                when (orientation) {
                    // Only 90 and 180 degree tags are corrected; other orientations, such as 270
                    // or mirrored, leave the image unchanged.
                    ExifInterface.ORIENTATION_ROTATE_90 -> image = rotateBitmap(image, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> image = rotateBitmap(image, 180f)
                }

                val bos = ByteArrayOutputStream()
                val outFileName = File(photoPath)
                image.compress(Bitmap.CompressFormat.JPEG, 70, bos)
                outFileName.createNewFile()

                // The compressed bytes, not the file, become the photo; the temp file is deleted
                // after the slot is filled.
                setPhoto(pendingPhotoView!!, bos.toByteArray())

                if (outFileName.exists()) {
                    outFileName.delete()
                }

                Toast.makeText(applicationContext, "Image saved", Toast.LENGTH_SHORT).show()

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                photoPath = ""
            } catch (e: IOException) {
                val f = File(photoPath)
                if (f.exists()) {
                    if (f.delete())
                        photoPath = ""
                }
                e.printStackTrace()
            }
        } else {
            val f = File(photoPath)
            if (f.exists())
                f.delete()
            photoPath = ""
        }
    }

    /**
     * With a 90-degree turn the result swaps width and height. The true argument smooths pixels
     * while transforming.
     */
    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun updateDateTime() {
        // Formatting uses the device's default time zone and locale.
        val dateFormat: Format = SimpleDateFormat("yyyy-MM-dd")
        val timeFormat: Format = SimpleDateFormat("HH:mm")

        if (isNewSample) {
            // Truncate the time to the minute (drop seconds and milliseconds)
            val now = System.currentTimeMillis()

            // Drops seconds and milliseconds: now = 125500 ms gives 125500 % 60000 = 5500, so
            // sampleTime = 120000.
            sampleTime = now - now % 60000
        }
        else {
            sampleTime = sample!!.samplingTime
        }

        findTv(ViewIds.tv_date).text = dateFormat.format(sampleTime)
        findTv(ViewIds.tv_time).text = timeFormat.format(sampleTime)
    }

    /**
     * Get the distance to the site
     * @return The distance, or -1 when the site is unknown
     */
    fun distanceToSample(): Double {

        // Measures from the site to the latest known position, which before any fix is the intent
        // or stored sample position. GeoMath.distance defines the unit, which onPointChanged
        // formats.
        return if (site == null) {
            -1.0
        } else GeoMath.distance(
            LatLng(site!!.latitude, site!!.longitude),
            LatLng(latitude, longitude)
        )

    }

    /**
     * Holds the lab uuid that createSample writes into a new sample.
     */
    fun setLookupValue(value: String) {
        lookupValue = value
    }


    /**
     * "" until a lab is preselected in setupLists or chosen in the picker.
     */
    private var lookupValue: String = ""

    private fun openLabPicker(view: View?) {
        val dialog = LabSelectDialog()
        // Both targets are updated: the loaded sample for updateSample, and lookupValue for
        // createSample. For a new sample getSample() is null, so only lookupValue changes.
        dialog.onLabSelected = { lab: Lab ->
            getSample()?.labUuid = lab.uuid
            setLookupValue(lab.uuid)
            findTv(ViewIds.tv_lab).text = lab.name
        }
        dialog.show(supportFragmentManager, "")
    }

    fun setPhoto(imgView: ImageView, photo: ByteArray?) {
        // The tag is what both save paths read, and it is set even when the bytes cannot be
        // decoded. In that case the previously shown image stays.
        imgView.tag = photo
        if (photo == null)
            imgView.setImageResource(R.drawable.ic_add_a_photo_black_48dp)
        else {
            val bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)
            if(bitmap != null) {
                val d = BitmapDrawable(resources, bitmap)
                imgView.setImageDrawable(d)
                // Asks the parent to bring the filled slot into view.
                imgView.parent.requestChildFocus(imgView, imgView)
            }
        }
    }

    /**
     * An edited sample's descriptions and photos fill the slots; a new sample gets empty text and
     * placeholders. The click listeners are set in both cases.
     */
    fun populateFields(){
        val sample = sample
        if(sample != null) {
            findTi(ViewIds.et_photo_desc_1).setText(sample.descPhoto1)
            findTi(ViewIds.et_photo_desc_2).setText(sample.descPhoto2)
            findTi(ViewIds.et_photo_desc_3).setText(sample.descPhoto3)
            findTi(ViewIds.et_photo_desc_4).setText(sample.descPhoto4)

            setPhoto(findIv(ViewIds.iv_photo_1), sample.photo1)
            setPhoto(findIv(ViewIds.iv_photo_2), sample.photo2)
            setPhoto(findIv(ViewIds.iv_photo_3), sample.photo3)
            setPhoto(findIv(ViewIds.iv_photo_4), sample.photo4)
        }
        else{
            findTi(ViewIds.et_photo_desc_1).setText("")
            findTi(ViewIds.et_photo_desc_2).setText("")
            findTi(ViewIds.et_photo_desc_3).setText("")
            findTi(ViewIds.et_photo_desc_4).setText("")

            setPhoto(findIv(ViewIds.iv_photo_1), null)
            setPhoto(findIv(ViewIds.iv_photo_2), null)
            setPhoto(findIv(ViewIds.iv_photo_3), null)
            setPhoto(findIv(ViewIds.iv_photo_4), null)
        }

        findIv(ViewIds.iv_photo_1).setOnClickListener{ onPhoto1Click(it) }
        findIv(ViewIds.iv_photo_2).setOnClickListener{ onPhoto2Click(it) }
        findIv(ViewIds.iv_photo_3).setOnClickListener{ onPhoto3Click(it) }
        findIv(ViewIds.iv_photo_4).setOnClickListener{ onPhoto4Click(it) }
    }

    private fun onTestModeChanged(button: CompoundButton?, isChecked: Boolean) {
        // checkMode tells each adapter which input style its rows use. notifyDataSetChanged below
        // redraws the rows so the change shows at once.
        wqsPhyAdapter.checkMode = isChecked
        wqsChemAdapter.checkMode = isChecked
        wqsMicroAdapter.checkMode = isChecked

        // The column header reads "Test" while lab test is selected and "Observed Value"
        // otherwise.
        findTv(ViewIds.tv_value_header).text = if (isChecked) "Test" else "Observed Value"


        wqsPhyAdapter.notifyDataSetChanged()
        wqsChemAdapter.notifyDataSetChanged()
        wqsMicroAdapter.notifyDataSetChanged()
    }
}
