package np.com.softwel.nwash_wq.nwash.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.sanitary.WaterQualitySample
import app.sanitary.WaterQualityValue
import dialogs.ConfirmDialog
import dialogs2.LabSelectDialog
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WaterQualityTest {

    @Before
    fun open() = SamplingFixture.openProject()

    @After
    fun close() = SamplingFixture.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun form(extras: Intent.() -> Unit): WaterQualityFormActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WaterQualityFormActivity::class.java).apply {
            putExtra("PointUUID", SamplingFixture.TAP_1)
            putExtra("PointType", "Taps")
            extras()
        }
        return Robolectric.buildActivity(WaterQualityFormActivity::class.java, intent).setup().get()
    }

    /** The form's row view of a parameter list, as the list shows it. */
    private fun row(a: Activity, list: Int, position: Int): View {
        val lv = a.findViewById<ListView>(list)
        return lv.adapter.getView(position, null, lv)
    }

    /** A sample saved through the form's own create path (lab test, no values). */
    private fun savedSample(labTest: Boolean): WaterQualitySample {
        val a = form { putExtra("SampleUUID", UUID.randomUUID().toString()); putExtra("SampleCode", "S-2") }
        if (!labTest) a.findViewById<View>(R.id.rb_field_test).performClick()
        row(a, R.id.rv_wqs_physical, 0).findViewById<EditText>(R.id.et_observed_value).setText("2")
        SamplingFixture.giveFix(27.701, 85.311)
        a.findViewById<View>(R.id.btn_save).performClick()
        return WaterQualitySample.getAll().single()
    }

    @Test
    fun newSampleIsSavedWithValuesLabMarksLabAndPhotos() {
        val a = form { putExtra("SampleUUID", UUID.randomUUID().toString()); putExtra("SampleCode", "WQ27001A-1-T") }
        a.findViewById<View>(R.id.rb_field_test).performClick()
        row(a, R.id.rv_wqs_physical, 0).findViewById<EditText>(R.id.et_observed_value).setText("3.5")
        a.findViewById<View>(R.id.rb_lab_test).performClick()
        row(a, R.id.rv_wqs_microbiological, 0).findViewById<CheckBox>(R.id.chkLabTest).isChecked = true

        a.findViewById<View>(R.id.btn_select_lab).performClick()
        idle()
        val labDialog = a.supportFragmentManager.fragments.filterIsInstance<LabSelectDialog>().single()
        (labDialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Kathmandu Water Lab", a.findViewById<TextView>(R.id.tv_lab).text.toString())

        val jpeg = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, it)
        }.toByteArray()
        a.setPhoto(a.findViewById<ImageView>(R.id.iv_photo_1), jpeg)
        a.findViewById<EditText>(R.id.et_photo_desc_1).setText("tap stand")

        SamplingFixture.giveFix(27.7011, 85.3111)
        a.findViewById<View>(R.id.btn_save).performClick()

        assertTrue(a.isFinishing)
        val s = WaterQualitySample.getAll().single()
        assertEquals(SamplingFixture.TAP_1, s.pointId)
        assertEquals("WQ27001A-1-T", s.sampleCode)
        assertEquals(27.7011, s.latitude, 1e-9)
        assertTrue(s.labTest)
        assertEquals(SamplingFixture.LAB, s.labUuid)
        assertArrayEquals(jpeg, s.photo1)
        assertEquals("tap stand", s.descPhoto1)
        val values = WaterQualityValue.findBySampleUuid(s.uuid).associateBy { it.parameterId }
        assertEquals(8, values.size)
        assertEquals("3.5", values[1]!!.value)
        assertEquals("-999", values[2]!!.value)
        assertTrue(values[7]!!.labTest)
    }

    @Test
    fun formRefusesToSaveWithoutAPosition() {
        val a = form { putExtra("SampleUUID", UUID.randomUUID().toString()); putExtra("SampleCode", "S-1") }
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Location not available!", ShadowToast.getTextOfLatestToast())
        assertTrue(WaterQualitySample.getAll().isEmpty())
    }

    @Test
    fun listShowsSamplesWithTheirDistance() {
        savedSample(labTest = true)
        val a = Robolectric.buildActivity(WaterQualityListActivity::class.java).setup().get()
        idle()
        val rv = a.findViewById<RecyclerView>(R.id.rv_sampling_points)
        val holder = rv.findViewHolderForAdapterPosition(0)!!
        assertEquals("Tap 1", holder.itemView.findViewById<TextView>(R.id.tv_point_name).text.toString())
        assertEquals("1", holder.itemView.findViewById<TextView>(R.id.tv_dataset_count).text.toString())
        assertEquals("0", holder.itemView.findViewById<TextView>(R.id.tv_distance).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun emptyListShowsItsMessage() {
        val a = Robolectric.buildActivity(WaterQualityListActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun newSampleCanBeEditedAndKeepsItsFieldTestMode() {
        val s = savedSample(labTest = false)
        val a = form {
            putExtra("SampleUUID", s.uuid); putExtra("SampleCode", s.sampleCode)
            putExtra("IsNewSample", false); putExtra("LabTest", s.labTest)
        }
        row(a, R.id.rv_wqs_physical, 0).findViewById<EditText>(R.id.et_observed_value).setText("4")
        a.findViewById<View>(R.id.btn_save).performClick()
        val edited = WaterQualitySample.findByUuid(s.uuid)!!
        assertEquals(false, edited.labTest)
        assertEquals(edited.samplingTime, edited.testingTime)
        assertEquals("4", WaterQualityValue.findBySampleUuid(s.uuid).single { it.parameterId == 1 }.value)
    }

    @Test
    fun labSampleKeepsItsTestingTimeWhenEdited() {
        val s = savedSample(labTest = true)
        s.testingTime = s.samplingTime + 3_600_000
        s.update()
        val a = form {
            putExtra("SampleUUID", s.uuid); putExtra("SampleCode", s.sampleCode)
            putExtra("IsNewSample", false); putExtra("LabTest", true)
        }
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(s.samplingTime + 3_600_000, WaterQualitySample.findByUuid(s.uuid)!!.testingTime)
    }

    @Test
    fun reportShowsTheSample() {
        val s = savedSample(labTest = false)
        val intent = Intent(RuntimeEnvironment.getApplication(), WaterQualityReportActivity::class.java).putExtra("SampleUUID", s.uuid)
        val a = Robolectric.buildActivity(WaterQualityReportActivity::class.java, intent).setup().get()
        val info = a.findViewById<TableLayout>(R.id.tableSampleInfo)
        val labels = (0 until info.childCount).mapNotNull { (info.getChildAt(it) as? TableRow)?.takeIf { r -> r.childCount > 0 }?.let { r -> (r.getChildAt(0) as TextView).text.toString() } }
        assertEquals(listOf("Project Name", "Point Name", "Sampling Date Time: ", "Testing Date Time: "), labels)
        val params = a.findViewById<TableLayout>(R.id.tableParameters)
        val texts = (0 until params.childCount).flatMap { i -> (params.getChildAt(i) as? TableRow)?.let { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } } ?: emptyList() }
        assertTrue(texts.toString(), texts.contains("2"))
    }

    @Test
    fun newSampleCanBeDeleted() {
        val s = savedSample(labTest = true)
        val a = form {
            putExtra("SampleUUID", s.uuid); putExtra("SampleCode", s.sampleCode); putExtra("IsNewSample", false)
        }
        shadowOf(a).clickMenuItem(R.id.action_wq_delete)
        idle()
        val confirm = a.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(WaterQualitySample.findByUuid(s.uuid))
        assertTrue(WaterQualityValue.findBySampleUuid(s.uuid).isEmpty())
    }
}
