package np.com.softwel.nwash_wq.tracking

import android.Manifest
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import antenna.AntennaType
import antenna.LocationProvider
import antenna.NmeaParser
import app.model.MediaCounter
import app.project.ProjectDb
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackRecorderServiceTest {

    /** An internal-GPS fix [north] metres north of the start, [seconds] after it. */
    private fun fix(north: Double, seconds: Double) {
        val loc = Location(LocationManager.GPS_PROVIDER)
        loc.latitude = 27.7 + north / 111_000.0
        loc.longitude = 85.3
        loc.accuracy = 3f
        loc.time = 1_000_000L + (seconds * 1000).toLong()
        loc.elapsedRealtimeNanos = loc.time * 1_000_000
        shadowOf(App.AppContext.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsFilteredFixesWithPauseAndFinish() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NmeaParser.source = AntennaType.Internal
        LocationProvider.stop()
        LocationProvider.initialize()
        getProjectsFolder().mkdirs()
        ProjectDb.openProject("tracks")
        TrackRecorderService.setMinDist(5)
        TrackRecorderService.setMinTime(2000)
        val track = MediaCounter("t1", "Track 1", "walk", Color.BLUE)
        track.save()
        TrackRecorderService.setCurrentTrack(track)
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().startCommand(0, 1)

        fix(0.0, 0.0)     // first point
        fix(2.0, 5.0)     // dropped: 2 m from the last point
        fix(20.0, 6.0)    // kept
        fix(40.0, 7.5)    // dropped: 1.5 s after the last point
        TrackRecorderService.setPaused(true)
        fix(60.0, 10.0)   // dropped: paused
        TrackRecorderService.setPaused(false)
        fix(80.0, 12.0)   // kept
        TrackRecorderService.finishRecording()
        service.destroy()
        fix(100.0, 14.0)  // dropped: finished

        ProjectDb.openProject("tracks")
        val saved = MediaCounter.find("t1")!!
        assertEquals(3, saved.pointCount)
        assertTrue(saved.length in 79.0..81.0)
    }
}
