/*
 * Tests the sanitary-inspection screens on tap 1 of the sampling project: the form that saves an
 * inspection, the list that reopens it, deletion through the form's menu, and the point sidebar
 * panels. savedInspection() fills in and saves one inspection through the form, so the other tests
 * start from a sample stored the normal way. Host supplies the Sidebar container and the
 * PanelListener that the panel fragments are placed in. open() and close() wrap every test in
 * SamplingFixture's project.
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.model.Feature
import app.sampling.ui.SanitaryInspectionFragment
import app.sampling.ui.WaterQualityFragment
import app.sanitary.InspectionSample
import app.sanitary.InspectionValue
import app.ui.PanelListener
import dialogs.ConfirmDialog
import np.com.softwel.nwash_wq.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SanitaryInspectionTest {

    /** Hosts a map sidebar panel, as MapsActivity does. */
    class Host : AppCompatActivity(), PanelListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so the panel views inflate with the app's
            // styling. The FrameLayout's id is the container the panels replace into.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(android.widget.FrameLayout(this).apply { id = R.id.Sidebar })
        }
        override fun onMinimize() {}
        override fun onMaximize() {}
    }

    @Before
    fun open() = SamplingFixture.openProject()

    @After
    fun close() = SamplingFixture.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * PointUUID and PointType pick tap 1 of the Taps layer. IsNewSample tells the form whether
     * SampleUUID names a new sample or one to load.
     */
    private fun form(sampleUuid: String, isNew: Boolean): SanitaryInspectionFormActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SanitaryInspectionFormActivity::class.java)
            .putExtra("PointUUID", SamplingFixture.TAP_1).putExtra("PointType", "Taps")
            .putExtra("SampleUUID", sampleUuid).putExtra("IsNewSample", isNew)
        return Robolectric.buildActivity(SanitaryInspectionFormActivity::class.java, intent).setup().visible().get()
    }

    /** An inspection filled in and saved through the form: every applicable item answered "Yes". */
    private fun savedInspection(): InspectionSample {
        val a = form(UUID.randomUUID().toString(), true)
        // Idling lets the recycler view lay out its rows, so each view holder can be found below.
        idle()
        val rv = a.findViewById<RecyclerView>(R.id.rv_inspection_items)
        for (i in 0 until rv.adapter!!.itemCount) {
            // Entry 1 of every status spinner is the "Yes" answer the saved values are checked
            // against.
            rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<Spinner>(R.id.sp_status).setSelection(1)
        }
        idle()
        // The fix is given after the answers and before saving, since the form refuses to save
        // without a position.
        SamplingFixture.giveFix(27.701, 85.311)
        a.findViewById<View>(R.id.btn_save).performClick()
        // A finishing form means the save went through. single() then requires exactly one stored
        // sample.
        assertTrue(a.isFinishing)
        return InspectionSample.getAll().single()
    }

    @Test
    fun inspectionAsksOnlyTheItemsOfThePointAndIsSaved() {
        val s = savedInspection()
        assertEquals(SamplingFixture.TAP_1, s.pointId)
        assertEquals("Taps", s.pointType)
        assertEquals(27.701, s.latitude, 1e-9)
        // tap 1 is a public tap: the private-connection question (id 3) is not asked
        val values = InspectionValue.findBySampleUuid(s.uuid)
        assertEquals(listOf(1, 2), values.map { it.questionId }.sorted())
        assertEquals(listOf("Yes", "Yes"), values.map { it.value })
    }

    @Test
    fun inspectionIsNotSavedWithoutAPosition() {
        val a = form(UUID.randomUUID().toString(), true)
        // No fix was given, so the save must be refused: the form stays open and nothing is
        // stored.
        a.findViewById<View>(R.id.btn_save).performClick()
        assertFalse(a.isFinishing)
        assertTrue(InspectionSample.getAll().isEmpty())
    }

    @Test
    fun listOpensAnInspectionThatCanBeDeleted() {
        val s = savedInspection()
        val list = Robolectric.buildActivity(SanitaryInspectionListActivity::class.java).setup().visible().get()
        idle()
        // Row 0 is tap 1, the only point with an inspection.
        val row = list.findViewById<RecyclerView>(R.id.rv_sampling_points).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Tap 1", row.findViewById<TextView>(R.id.tv_point_name).text.toString())
        row.findViewById<View>(R.id.btnViewReport).performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(s.uuid, opened.getStringExtra("SampleUUID"))

        val a = form(s.uuid, false)
        // Delete asks for confirmation first. Only the positive button removes the sample and,
        // with it, its answers.
        shadowOf(a).clickMenuItem(R.id.action_wq_delete)
        idle()
        val confirm = a.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNull(InspectionSample.findByUuid(s.uuid))
        assertTrue(InspectionValue.findBySampleUuid(s.uuid).isEmpty())
    }

    @Test
    fun pointSidebarsListTheSamplesOfThePoint() {
        savedInspection()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val si = SanitaryInspectionFragment().apply { pointFeature = Feature.findById(SamplingFixture.TAP_1)!! }
        // commitNow attaches the fragment at once, so its view can be read right away.
        host.supportFragmentManager.beginTransaction().replace(R.id.Sidebar, si).commitNow()
        assertEquals(1, si.requireView().findViewById<ListView>(R.id.listView).adapter.count)
        assertEquals("Point Type: Taps\nPoint Name: Tap 1", si.requireView().findViewById<TextView>(R.id.tvPointType).text.toString())

        val wq = WaterQualityFragment().apply { pointFeature = Feature.findById(SamplingFixture.TAP_1)!! }
        host.supportFragmentManager.beginTransaction().replace(R.id.Sidebar, wq).commitNow()
        // Tap 1 has an inspection but no water-quality sample, so that panel shows its no-data
        // text.
        assertEquals(View.VISIBLE, wq.requireView().findViewById<View>(R.id.tvNoData).visibility)
    }
}
