/*
 * Shows a read-only report for one water quality sample, chosen by the "SampleUUID" string passed
 * in the launching intent. onCreate sets up the toolbar, stores that UUID and then runs
 * loadMeasurements and renderReport, in that order. loadMeasurements loads the sample, every
 * parameter item and the values recorded for this sample, and sorts each item with its value into
 * one of three category lists. renderReport reads the sample and those lists to build the sample
 * info table, the photo strip and the parameter table, and it gets every text cell from
 * createTextView. Leaving with the back key takes two presses within two seconds.
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.localdb.getProjectName
import app.localdb.findAttribute
import app.project.ProjectDb
import app.sanitary.FieldValueEntry
import app.sanitary.WaterQualityItem
import app.sanitary.WaterQualitySample
import app.sanitary.WaterQualityValue

import app.model.Feature

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import np.com.softwel.nwash_wq.R

/**
 * Silences deprecation warnings for calls in this class, such as resources.getColor(int) and the
 * no-argument Handler constructor.
 */
@Suppress("DEPRECATION")
class WaterQualityReportActivity : AppCompatActivity() {

    /**
     * True only during the two seconds after a first back press. A second press inside that window
     * exits.
     */
    private var exitPending: Boolean = false
    /**
     * The random initial value only keeps the field non-null. onCreate overwrites it from the
     * intent before any database query uses it.
     */
    private var sampleUuid: String = UUID.randomUUID().toString()
    /**
     * Assigned in loadMeasurements. Reading it earlier, for example by calling renderReport first,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sample: WaterQualitySample

    /**
     * Filled by loadMeasurements in the order WaterQualityItem.getAll() returns items.
     * renderReport numbers each row by its position in these lists, so that order sets the serial
     * numbers.
     */
    private var physicalParams = arrayListOf<FieldValueEntry>()
    private var chemicalParams = arrayListOf<FieldValueEntry>()
    private var microbioParams = arrayListOf<FieldValueEntry>()

    /**
     * Builds one vertical cell of the photo strip: a 200x220 px image above a caption capped at
     * 200 px wide with 2 px padding. If the bytes are null or cannot be decoded, the image stays
     * empty and only the caption shows.
     */
    private fun buildImageLayout(img: ByteArray?, caption: String): LinearLayout {
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.setPadding(5, 5, 5, 5)
        linearLayout.weightSum = 2F
        // Each child takes weight 1 of the layout's weightSum of 2.
        val params = LinearLayout.LayoutParams(200, 220, 1F)
        params.gravity = Gravity.CENTER_HORIZONTAL
        val imageView = ImageView(this)
        imageView.setPadding(2, 2, 2, 2)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        if (img != null) {
            // decodeByteArray returns null for bytes it cannot read as an image, and the null
            // check that follows covers that case.
            val bitmap = BitmapFactory.decodeByteArray(img, 0, img.count())
            if (bitmap != null) {
                //create a byte array output stream to hold the photo's bytes
                val stream = ByteArrayOutputStream()
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    0,
                    stream
                )
                // The view shows the decoded bitmap as it is.
                imageView.setImageDrawable(BitmapDrawable(resources, bitmap))
            }
        }
        imageView.layoutParams = params
        linearLayout.addView(imageView)
        linearLayout.addView(
            createTextView(
                caption,
                Typeface.DEFAULT,
                Gravity.CENTER,
                2,
                200
            )
        )
        return linearLayout
    }

    /**
     * Views are only appended and never cleared, so a second call duplicates every row and photo.
     * ProjectDb.current must be non-null, because the !! below throws otherwise.
     */
    fun renderReport() {
        // No locale is given, so the device's default locale is used. The output is the date, then
        // the time on a 24-hour clock.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // -- Display name of the Project
        var tableRow = TableRow(this)
        tableRow.addView(
            createTextView(
                "Project Name",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorBackground)) })
        tableRow.addView(
            createTextView(
                ProjectDb.current!!.getProjectName(),
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorSecondary)) })
        findViewById<TableLayout>(R.id.tableSampleInfo).addView(tableRow)

        // Any exception from looking up the point or its Name attribute is swallowed. The Point
        // Name row is then left out and the rest of the report still renders.
        try {
            //-- Display Name of the installed point
            val point = Feature.findById(sample.pointId)
            if (point != null) {
                val pointName = point.findAttribute("Name")?.value ?: ""
                // A missing or blank Name attribute leaves out the Point Name row.
                if (pointName.isNotBlank()) {
                    tableRow = TableRow(this)
                    tableRow.addView(
                        createTextView(
                            "Point Name",
                            Typeface.DEFAULT_BOLD,
                            Gravity.CENTER_VERTICAL
                        ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorBackground)) })
                    tableRow.addView(
                        createTextView(
                            pointName,
                            Typeface.DEFAULT_BOLD,
                            Gravity.CENTER_VERTICAL
                        ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorSecondary)) })
                    findViewById<TableLayout>(R.id.tableSampleInfo).addView(tableRow)
                }
            }
        } catch (ex: Exception) { }

        // -- Display sampling time
        tableRow = TableRow(this)
        tableRow.addView(
            createTextView(
                "Sampling Date Time: ",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorBackground)) })
        tableRow.addView(
            createTextView(
                dateFormat.format(sample.samplingTime),
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorSecondary)) })
        findViewById<TableLayout>(R.id.tableSampleInfo).addView(tableRow)

        // A testingTime of 0 is treated as "no testing time", so the Testing Date Time row is
        // skipped.
        if (sample.testingTime != 0L) {
            // --Display testing time
            tableRow = TableRow(this)
            tableRow.addView(
                createTextView(
                    "Testing Date Time: ",
                    Typeface.DEFAULT_BOLD,
                    Gravity.CENTER_VERTICAL
                ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorBackground)) })
            tableRow.addView(
                createTextView(
                    dateFormat.format(sample.testingTime),
                    Typeface.DEFAULT_BOLD,
                    Gravity.CENTER_VERTICAL
                ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorSecondary)) })
            findViewById<TableLayout>(R.id.tableSampleInfo).addView(tableRow)
        }

        //-- Add photos
        tableRow = TableRow(this)
        findViewById<TableLayout>(R.id.tableSampleInfo).addView(tableRow)
        // The label is added straight to the TableLayout instead of inside a TableRow, so it spans
        // the table's full width.
        findViewById<TableLayout>(R.id.tableSampleInfo).addView(
            createTextView(
                "Images: ",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { textSize = 16F; setTextColor(resources.getColor(R.color.colorBackground)) })
        // Each of the four photo slots is added only when its bytes are non-null. Slots keep their
        // order 1 to 4, so a missing slot leaves no gap.
        if (sample.photo1 != null) findViewById<LinearLayout>(R.id.layoutImages).addView(
            buildImageLayout(
                sample.photo1,
                sample.descPhoto1
            )
        )
        if (sample.photo2 != null) findViewById<LinearLayout>(R.id.layoutImages).addView(
            buildImageLayout(
                sample.photo2,
                sample.descPhoto2
            )
        )
        if (sample.photo3 != null) findViewById<LinearLayout>(R.id.layoutImages).addView(
            buildImageLayout(
                sample.photo3,
                sample.descPhoto3
            )
        )
        if (sample.photo4 != null) findViewById<LinearLayout>(R.id.layoutImages).addView(
            buildImageLayout(
                sample.photo4,
                sample.descPhoto4
            )
        )


        //header
        tableRow = TableRow(this)
        // The header has three columns: serial number, parameter and value. The value column is
        // capped at 200 px with 5 px padding, matching the value cells below.
        tableRow.setBackgroundResource(R.drawable.divider_bg)

        tableRow.addView(
            createTextView(
                "Sn.",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER
            ).apply { setTextColor(resources.getColor(R.color.colorBackground)) })

        tableRow.addView(
            createTextView(
                "Parameters",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER_VERTICAL
            ).apply { setTextColor(resources.getColor(R.color.colorBackground)) })

        tableRow.addView(
            createTextView(
                "Value",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER,
                5,
                200
            ).apply { setTextColor(resources.getColor(R.color.colorBackground)) })
        findViewById<TableLayout>(R.id.tableParameters).addView(tableRow)

        //--physical_param
        findViewById<TableLayout>(R.id.tableParameters).addView(
            createTextView(
                "Physical Parameters",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER
            ).apply { setTextColor(resources.getColor(R.color.colorSecondary)) })

        // Skips a field-test parameter whose value is the string "-999". Lab-test parameters are
        // always listed.
        for (i in physicalParams) {
            if (i.value == "-999" && !i.labTest) continue
            tableRow = TableRow(this)
            tableRow.setBackgroundResource(R.drawable.divider_bg)
            tableRow.addView(
                createTextView(
                    "${physicalParams.indexOf(i)+1}.",
                    Typeface.DEFAULT,
                    Gravity.CENTER_VERTICAL
                )
            )

            // A field test shows its label with the range and unit in brackets, plus the value.
            // For example, label "Turbidity", range "0-5" and unit "NTU" give "Turbidity\n[0-5
            // NTU]". A lab test shows only its label, which leaves the value column empty.
            if (!i.labTest) {
                tableRow.addView(
                    createTextView(
                        i.fieldLabel + "\n[" + i.fieldRange + " " + i.fieldUnit + "]",
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL
                    )
                )
                tableRow.addView(
                    createTextView(
                        i.value,
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL,
                        5,
                        200
                    )
                )
            } else {
                tableRow.addView(createTextView(i.fieldLabel, Typeface.DEFAULT, Gravity.CENTER_VERTICAL))
            }

            findViewById<TableLayout>(R.id.tableParameters).addView(tableRow)
        }

        //-- chemical_param
        findViewById<TableLayout>(R.id.tableParameters).addView(
            createTextView(
                "Chemical Parameters",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER
            ).apply { setTextColor(resources.getColor(R.color.colorSecondary)) })
        for (i in chemicalParams) {
            if (i.value == "-999" && !i.labTest) continue
            tableRow = TableRow(this)
            tableRow.setBackgroundResource(R.drawable.divider_bg)
            // In this section the serial cell uses 4 px padding and the value cell 2 px, unlike
            // the 5 px used in the other sections.
            tableRow.addView(
                createTextView(
                    "${chemicalParams.indexOf(i)+1}.",
                    Typeface.DEFAULT,
                    Gravity.CENTER_VERTICAL,
                    4
                )
            )

            if (!i.labTest) {
                tableRow.addView(
                    createTextView(
                        i.fieldLabel + "\n[" + i.fieldRange + " " + i.fieldUnit + "]",
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL
                    )
                )
                tableRow.addView(
                    createTextView(
                        i.value,
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL,
                        2,
                        200
                    )
                )
            } else {
                tableRow.addView(createTextView(i.fieldLabel, Typeface.DEFAULT, Gravity.CENTER_VERTICAL))
            }

            findViewById<TableLayout>(R.id.tableParameters).addView(tableRow)
        }

        //--microbio_param
        findViewById<TableLayout>(R.id.tableParameters).addView(
            createTextView(
                "Microbiological Parameters",
                Typeface.DEFAULT_BOLD,
                Gravity.CENTER
            ).apply { setTextColor(resources.getColor(R.color.colorSecondary)) })
        for (i in microbioParams) {
            if (i.value == "-999" && !i.labTest) continue
            tableRow = TableRow(this)
            tableRow.setBackgroundResource(R.drawable.divider_bg)
            tableRow.addView(
                createTextView(
                    "${microbioParams.indexOf(i)+1}.",
                    Typeface.DEFAULT,
                    Gravity.CENTER_VERTICAL
                )
            )

            if (!i.labTest) {
                // The string template produces the same text as the concatenation used in the
                // other two sections.
                tableRow.addView(
                    createTextView(
                        "${i.fieldLabel}\n[${i.fieldRange} ${i.fieldUnit}]",
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL
                    )
                )
                tableRow.addView(
                    createTextView(
                        i.value,
                        Typeface.DEFAULT,
                        Gravity.CENTER_VERTICAL,
                        5,
                        200
                    )
                )
            } else {
                tableRow.addView(createTextView(i.fieldLabel, Typeface.DEFAULT, Gravity.CENTER_VERTICAL))
            }

            findViewById<TableLayout>(R.id.tableParameters).addView(tableRow)
        }
    }

    /**
     * The !! throws if no sample with this UUID exists. The lists are never cleared, so calling
     * this again appends duplicate entries.
     */
    fun loadMeasurements() {
        sample = WaterQualitySample.findByUuid(sampleUuid)!!
        val items = WaterQualityItem.getAll()
        val values = WaterQualityValue.findBySampleUuid(sampleUuid)

        for (param in items) {
            // Takes the first recorded value whose parameterId equals the item's id. An item with
            // no recorded value is passed to FieldValueEntry with a null value. This is a linear
            // search for each item, so cost grows with items times values.
            val valueObj = values.find { it.parameterId == param.id }

            val fvObj = FieldValueEntry(param, valueObj)
            fvObj.sampleUuid = sampleUuid

            // Categories are compared after lowercasing with Locale.ROOT, so "Physical" and
            // "PHYSICAL" both match. An item with any other category goes into no list and never
            // appears in the report.
            if (param.category.lowercase(Locale.ROOT) == "physical")
                physicalParams.add(fvObj)

            if (param.category.lowercase(Locale.ROOT) == "chemical")
                chemicalParams.add(fvObj)

            if (param.category.lowercase(Locale.ROOT) == "microbiological")
                microbioParams.add(fvObj)
        }
    }

    /**
     * A maxWidth of 0 means no limit. Padding is in pixels and applies equally to all four sides.
     */
    fun createTextView(text: String, typeface: Typeface, gravity: Int, padding: Int = 5, maxWidth: Int = 0): TextView {
        val textView = TextView(this)
        textView.text = text
        textView.typeface = typeface
        textView.gravity = gravity

        if (maxWidth != 0) textView.maxWidth = maxWidth
        textView.setPadding(padding, padding, padding, padding)
        return textView
    }

    /**
     * The first press sets exitPending, shows a toast and schedules a reset. Only a press before
     * that reset reaches the default back handling.
     */
    override fun onBackPressed() {
        if (exitPending) {
            super.onBackPressed()
            return
        }
        exitPending = true
        Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here. After 2000 ms the flag clears and the next press starts the cycle again.
        var handler = Handler()
        handler.postDelayed(Runnable { exitPending = false }, 2000)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_quality_report)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = "Water Quality Report"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow: Drawable = ContextCompat.getDrawable(
            this,
            R.drawable.ic_arrow_back_white_24dp
        )!!
        // Tints the back arrow white to match the toolbar title.
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // The !! throws if the extra is missing. The value must be stored before loadMeasurements,
        // because every query there keys on it.
        sampleUuid = intent.getStringExtra("SampleUUID")!!

        loadMeasurements()

        renderReport()
    }

    /**
     * Finishes for any menu item, not only the up arrow, and does so without the double-press
     * check that onBackPressed applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

}
