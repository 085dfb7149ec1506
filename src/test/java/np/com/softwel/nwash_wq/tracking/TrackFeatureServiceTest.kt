package np.com.softwel.nwash_wq.tracking

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import antenna.AntennaType
import antenna.LocationProvider
import antenna.NmeaParser
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.project.ProjectDb
import app.storage.getProjectsFolder
import np.com.softwel.nwash_wq.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackFeatureServiceTest {

    @Test
    fun walkingAddsAccurateFixesAsVertices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        NmeaParser.source = AntennaType.Internal
        LocationProvider.stop()
        LocationProvider.initialize()
        val gps = shadowOf(App.AppContext.getSystemService(LocationManager::class.java))
        getProjectsFolder().mkdirs()
        ProjectDb.openProject("walk")
        val layer = Layer.create("Pipes", GeometryType.LINE, Symbol(), false)
        Layer.add(layer)
        val feature = Feature(layerId = layer.uuid, name = "Pipe 1")
        feature.save()
        TrackRecorderService.setMinAccuracy(5)
        TrackRecorderService.setMinDist(2)
        TrackRecorderService.setMinTime(1000)
        TrackFeatureService.setFeatureTrack(feature)
        val service = Robolectric.buildService(TrackFeatureService::class.java).create().startCommand(0, 1)

        // north: metres from the start, accuracy in metres
        for ((i, f) in listOf(0.0 to 3f, 10.0 to 8f, 20.0 to 2f, 30.0 to 20f).withIndex()) {
            val loc = Location(LocationManager.GPS_PROVIDER)
            loc.latitude = 27.7 + f.first / 111_000.0
            loc.longitude = 85.3
            loc.accuracy = f.second
            loc.time = 1_000_000L + i * 5000L
            loc.elapsedRealtimeNanos = loc.time * 1_000_000
            gps.simulateLocation(loc)
            shadowOf(Looper.getMainLooper()).idle()
        }
        service.destroy()

        // 8 m is over the 5 m minimum accuracy, 20 m over the 10 m accuracy limit of the settings
        assertEquals(2, Feature.findById(feature.uuid)!!.pointCount)
    }
}
