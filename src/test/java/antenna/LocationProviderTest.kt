/*
 * Feeds a location into Robolectric's shadow LocationManager. LocationProvider must turn it into
 * one GeoPoint for the NmeaParser listeners while the internal antenna is selected, and deliver
 * nothing once an external source is chosen. The test changes NmeaParser's global source and
 * listeners and restores them at the end.
 */
package antenna

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {
    @Test
    fun internalGpsFixReachesListenersWhileInternalIsSelected() {
        val app = RuntimeEnvironment.getApplication()
        // The permission and an enabled GPS provider are set before initialize, which the test
        // relies on to receive GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val points = ArrayList<GeoPoint>()
        val listener = object : LocationListener {
            override fun onPointChanged(point: GeoPoint) { points.add(point) }
            override fun onReset() {}
            override fun onFileReceived(mode: String, interval: Long) {}
        }
        NmeaParser.addListener(listener)
        NmeaParser.source = AntennaType.Internal
        // With a zero offset the altitude passes through unchanged: 1300 in, 1300 out.
        NmeaParser.antennaOffset = 0.0
        LocationProvider.initialize()

        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.7; longitude = 85.3; altitude = 1300.0; accuracy = 4.0f; time = 5000L
        }
        shadowOf(lm).simulateLocation(loc)
        // Shadow location updates are delivered on the main looper, so the looper is run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val p = points.single()
        assertEquals(FixType.Single, p.fixType)
        assertEquals(27.7, p.latitude, 1e-9)
        assertEquals(1300.0, p.altitude, 1e-9)
        assertEquals(4.0, p.horizontalAccuracy, 1e-6)
        assertEquals(5000L, p.timestamp)
        // The raw Location must also be kept as lastLocation.
        assertEquals(loc.latitude, LocationProvider.lastLocation!!.latitude, 0.0)

        // an external receiver stops the internal GPS
        NmeaParser.source = AntennaType.External
        // A copy with a later time, so it is a new fix that would be delivered if the internal
        // source were still selected.
        shadowOf(lm).simulateLocation(Location(loc).apply { time = 6000L })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, points.size)
        NmeaParser.removeListener(listener)
        NmeaParser.source = AntennaType.Internal
    }
}
