/*
 * Exercises the track-recording and line-recording screens of MapsActivity with internal-GPS fixes
 * fed through the shadow LocationManager. start opens the Walks project with the internal antenna
 * chosen and the location provider stopped. fix turns a distance north of 27.7, 85.3 and a time
 * offset into a simulated fix, then drains the main looper. Robolectric only records the services
 * that the fragments start, so each test builds the recorded TrackRecorderService or
 * TrackFeatureService itself from the started intent and destroys it at the end. tearDown clears
 * the static project and map layer, but it does not finish the activity controller.
 */
package app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import antenna.AntennaType
import antenna.LocationProvider
import antenna.NmeaParser
import app.model.FeaturePoint
import app.model.MediaCounter
import app.project.ProjectDb
import app.storage.AppUtils
import app.storage.ViewIds
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.tracking.TrackRecorderService
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.storage.getProjectsFolder
import java.io.File
import np.com.softwel.nwash_wq.tracking.TrackFeatureService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.fakes.RoboMenuItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackScreensTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
        AppUtils.setMapLayer(null)
        AppUtils.setMapView(null)
    }

    /**
     * Drains the tasks queued on the main looper at the current clock time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Set by start; later used to deliver the notification's intent back to the activity.
     */
    private lateinit var controller: ActivityController<MapsActivity>

    private fun start(): MapsActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // no background map: the tile servers are hosts these machines lack
        AppUtils.getDefaultPreferences().edit().putInt("BackgroundMapType", 0).commit()
        // The internal GPS is chosen as the source, so fixes from the shadow LocationManager are
        // the ones that get recorded.
        NmeaParser.source = AntennaType.Internal
        // Stops any location provider left running by an earlier test before the activity starts
        // its own.
        LocationProvider.stop()
        controller = Robolectric.buildActivity(MapsActivity::class.java, Intent().putExtra("projectName", "Walks")).setup()
        return controller.get()
    }

    /** An internal-GPS fix [north] metres north of the start, [seconds] after it. */
    private fun fix(north: Double, seconds: Int) {
        val loc = Location(LocationManager.GPS_PROVIDER)
        // About 111,000 m per degree of latitude: 50 m north adds 50 / 111000, about 0.00045
        // degrees.
        loc.latitude = 27.7 + north / 111_000.0
        loc.longitude = 85.3
        loc.accuracy = 3f
        // Times start at 1,000,000 ms and step by the given seconds, so fixes 10 s apart differ by
        // 10,000 ms.
        loc.time = 1_000_000L + seconds * 1000L
        // Elapsed realtime is the same instant in nanoseconds: 1,010,000 ms becomes
        // 1,010,000,000,000 ns.
        loc.elapsedRealtimeNanos = loc.time * 1_000_000
        shadowOf(App.AppContext.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        idle()
    }

    @Test
    fun trackFromTheToolbarIsDrawnPausedResumedAndFinished() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_record_track)
        idle()
        var view = (activity.currentFragment!!.get() as RecordTrackFragment).requireView()
        // In this project, the first track is offered the name Track 1.
        assertEquals("Track 1", view.findViewById<EditText>(ViewIds.etName).text.toString())

        view.findViewById<ImageButton>(ViewIds.btnRecord).performClick()
        // The record button starts the service, but the shadow application only keeps its intent;
        // the test uses that intent to build and start the service by hand.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(TrackRecorderService::class.java, started).create().startCommand(0, 1)
        fix(0.0, 0)
        // Two fixes 50 m and 10 s apart give the two-point line and the 50 in the length checked
        // below.
        fix(50.0, 10)

        // the sidebar is closed; the recording notification opens it again
        view.findViewById<ImageButton>(ViewIds.btnClose).performClick()
        // The notification's content intent is a PendingIntent; its shadow gives back the wrapped
        // Intent, which is what tapping the notification would send.
        val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        // newIntent delivers that Intent to the running activity; the pause and resume that follow
        // let it reopen the record sidebar.
        controller.newIntent(tap).pause().resume()
        idle()
        view = (activity.currentFragment!!.get() as RecordTrackFragment).requireView()
        assertEquals("Track 1", view.findViewById<EditText>(ViewIds.etName).text.toString())
        // Track lines on the map are tagged with the TRACK|| prefix; single() also proves the
        // track was drawn only once.
        val line = AppUtils.getMapLayer()!!.polylines.single { it.tag.startsWith("TRACK||") }
        assertEquals(2, line.points.size)
        // Matches the 50 m walked, whatever unit text surrounds the number.
        assertTrue(view.findViewById<TextView>(ViewIds.txtLength).text.contains("50"))

        // The first press pauses recording; the press after the next fix resumes it.
        view.findViewById<ImageButton>(ViewIds.btnPause).performClick()
        fix(100.0, 20)   // paused: not recorded
        view.findViewById<ImageButton>(ViewIds.btnPause).performClick()
        fix(150.0, 30)
        // Pressing record while recording finishes the track; the test then destroys the service
        // it built.
        view.findViewById<ImageButton>(ViewIds.btnRecord).performClick()   // finish
        service.destroy()

        assertFalse(TrackRecorderService.isRecording())
        // Three points are stored, from the fixes at 0, 50 and 150 m; the 100 m fix arrived while
        // recording was paused.
        assertEquals(3, MediaCounter.findByName("Track 1")!!.pointCount)
    }

    @Test
    fun tappedTrackShowsItsInfoAndIsEditedAndDeleted() {
        val activity = start()
        // Track rows are MediaCounter objects: id t1, label Track 1, coloured blue.
        val track = MediaCounter("t1", "Track 1", "", Color.BLUE)
        track.save()
        for (north in listOf(0.0, 100.0)) {
            // Two vertices 100 m apart on one longitude; the FeaturePoint arguments are
            // positional, with lat fourth and lon fifth.
            track.addPoint(FeaturePoint("", "", 0, 27.7 + north / 111_000.0, 85.3, 0.0, 0.0, 0L, 0L, 0.0, 1, 0.0, "", ""))
        }
        // Here controller is the map layer; inside this test it hides the activity controller
        // field.
        val controller = AppUtils.getMapLayer()!!
        // reloadAll draws the track that was saved straight to the database.
        controller.reloadAll()

        // A track line's tag carries the track id after TRACK||, so the t1 line can be picked out
        // by prefix.
        controller.onPolylineClick(controller.polylines.single { it.tag.startsWith("TRACK||t1") })
        idle()
        val view = (activity.currentFragment!!.get() as TrackInfoFragment).requireView()
        // The info text counts the stored vertices: Points: 2.
        assertTrue(view.findViewById<TextView>(ViewIds.trackInfoText).text.contains("Points: 2"))
        view.findViewById<EditText>(ViewIds.trackName).setText("along the canal")
        view.findViewById<ImageButton>(ViewIds.saveButton).performClick()
        // Saving writes the edited name to the track's label at once, as MediaCounter.find shows.
        assertEquals("along the canal", MediaCounter.find("t1")!!.label)

        view.findViewById<ImageButton>(ViewIds.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion happens after the confirm dialog's positive button; the check below shows it
        // also removes the line from the map.
        idle()
        assertNull(MediaCounter.find("t1"))
        assertTrue(controller.polylines.none { it.tag.startsWith("TRACK") })
    }

    @Test
    fun lineFeatureIsRecordedByWalkingFromTheRecordSidebar() {
        val app = RuntimeEnvironment.getApplication()
        // start opened the Walks project; it is closed here and replaced by a copy of the
        // tube-well template named Wells.
        val activity = start()
        // a copy of the tube-well template with a line layer, chosen in the record sidebar
        ProjectDb.current!!.close()
        app.assets.open("TubeWells.swm2").use { it.copyTo(File(getProjectsFolder(), "Wells.swm2").outputStream()) }
        ProjectDb.openProject("Wells")
        val pipes = Layer.create("Pipes", GeometryType.LINE, Symbol(), false)
        // A line layer is created and added, so the record sidebar offers line recording.
        Layer.add(pipes)
        // the line to extend (the sidebar offers the layer's last line)
        Feature(layerId = pipes.uuid, name = "Pipe 1").save()
        // prev_layer names the layer that the record sidebar selects when it opens.
        AppUtils.getDefaultPreferences().edit().putString("prev_layer", pipes.uuid).commit()
        shadowOf(activity).clickMenuItem(R.id.action_record_feature)
        idle()
        // In this sidebar, btnRecord starts and stops walking a line.
        val track = (activity.currentFragment!!.get() as RecordSidebarFragment).requireView().findViewById<ImageButton>(ViewIds.btnRecord)

        fix(0.0, 0)
        track.performClick()   // the first vertex is the current fix
        val started = shadowOf(app).nextStartedService
        // The service is started by hand, the same way as the track service, here for
        // TrackFeatureService.
        val service = Robolectric.buildService(TrackFeatureService::class.java, started).create().startCommand(0, 1)
        fix(20.0, 10)
        fix(21.0, 20)   // dropped: 1 m from the last vertex
        // The kept vertices are at 0, 20 and 40 m north.
        fix(40.0, 30)
        // "move map" is on: the camera follows the feature's last vertex
        assertEquals(27.7 + 40.0 / 111_000.0, AppUtils.getMapLayer()!!.cadControl.cameraTarget.lat, 1e-7)
        track.performClick()   // stop
        service.destroy()

        // Three vertices: the fix present at the start, plus the fixes at 20 m and 40 m.
        assertEquals(3, Layer.findFeatures(pipes.uuid).single().pointCount)
        // the line form and its attribute editor close with the sidebar
        activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_compass))
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is AttributeListFragment })
    }
}
