/*
 * Drives NmeaParser directly with checksummed NMEA sentences. It covers a full receiver epoch fed
 * in small pieces, a no-fix GGA, a sentence from a source that is not selected, and a position
 * broadcast by another app. A listener records each point and each reset. tearDown removes the
 * listener and clears the parser, because the parser's state is global across tests.
 */
package antenna

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.os.Looper
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {
    private val points = ArrayList<GeoPoint>()
    private var resets = 0
    private val listener = object : LocationListener {
        override fun onPointChanged(point: GeoPoint) { points.add(point) }
        override fun onReset() { resets++ }
        override fun onFileReceived(mode: String, interval: Long) {}
    }

    private fun nmea(body: String) = "$" + body + "*" + NmeaParser.computeChecksum(body) + "\r\n"

    @After
    fun tearDown() {
        NmeaParser.removeListener(listener)
        NmeaParser.clear()
    }

    @Test
    fun receiverEpochGivesFixSatellitesDopAndAccuracy() {
        NmeaParser.source = AntennaType.External
        // The 2 m antenna offset is subtracted from the height below.
        NmeaParser.antennaOffset = 2.0
        NmeaParser.addListener(listener)
        // Three satellite ids and nine empty slots fill the twelve positions, followed by PDOP
        // 2.5, HDOP 1.3 and VDOP 2.1.
        val gsa = (listOf("GPGSA", "A", "3", "04", "05", "09") + List(9) { "" } + listOf("2.5", "1.3", "2.1")).joinToString(",")
        val epoch = nmea("GNRMC,123519.00,A,2742.000,N,08519.440,E,10.0,84.4,230394,,,A") +
            nmea("GPGSV,1,1,03,04,40,083,46,05,17,308,41,09,07,344,39") + nmea(gsa) +
            nmea("GNGST,123519.00,1.0,0.5,0.4,45.0,0.012,0.015,0.030") +
            nmea("GNGGA,123519.00,2742.000,N,08519.440,E,4,12,0.9,1300.0,M,-40.0,M,1.0,0000") +
            "\$GNGGA,123520.00,2742.000,N,08519.440,E,4,12,0.9,1300.0,M,-40.0,M,1.0,0000*00\r\n"
        // arrives in pieces, as from a serial link; the last sentence has a wrong checksum
        epoch.toByteArray().toList().chunked(7).forEach { NmeaParser.feedBytes(it.toByteArray()) }

        // Only one point is expected, because the second GGA fails its checksum and is dropped.
        assertEquals(1, points.size)
        val p = points[0]
        assertEquals(FixType.RtkFix, p.fixType)
        assertEquals(27.7, p.latitude, 1e-9)
        // 08519.440 gives 85 + 19.44/60 = 85.324.
        assertEquals(85.324, p.longitude, 1e-9)
        // ellipsoidal height = MSL 1300 + separation -40 - antenna 2
        assertEquals(1258.0, p.altitude, 1e-9)
        assertEquals(764426119000L, p.timestamp)
        // 10 knots are converted to metres per second.
        assertEquals(10 * 0.51444444, p.speed, 1e-9)
        // The GST latitude and longitude sigmas, 0.012 and 0.015, combine as a root sum of squares
        // of about 0.0192; the vertical sigma of 0.030 is used as is.
        assertEquals(sqrt(0.012 * 0.012 + 0.015 * 0.015), p.horizontalAccuracy, 1e-9)
        assertEquals(0.030, p.verticalAccuracy, 1e-9)
        assertEquals(1, resets)
        // The GSV reports three satellites in view, and the GSA marks all three as used.
        assertEquals(3, NmeaParser.satelliteCount)
        assertEquals(3, NmeaParser.countFixedSatellites())
        assertEquals(1.3, NmeaParser.hdop, 1e-9)
        // the GGA for the caster carries a two-digit checksum
        assertTrue(NmeaParser.lastSentence, NmeaParser.lastSentence.matches(Regex("\\\$GPGGA,[^*]*\\*[0-9A-F]{2}\r\n")))
    }

    @Test
    fun checksumIsTwoDigitsAndNoFixClearsPosition() {
        // 'K' xor 'A' = 0x0A
        assertEquals("0A", NmeaParser.computeChecksum("\$KA"))
        NmeaParser.source = AntennaType.External
        NmeaParser.addListener(listener)
        // Fix quality 0 must give an Invalid point at latitude 0.
        NmeaParser.processSentence(AntennaType.External, nmea("GPGGA,123519,2742.000,N,08519.440,E,0,00,,,M,,M,,"))
        assertEquals(FixType.Invalid, points.single().fixType)
        assertEquals(0.0, points.single().latitude, 0.0)
        // sentences of a source that is not selected are dropped
        NmeaParser.processSentence(AntennaType.ExtApp, nmea("GPGGA,123519,2742.000,N,08519.440,E,1,05,1.0,10.0,M,0.0,M,,"))
        assertEquals(1, points.size)
    }

    @Test
    fun positionBroadcastByAnotherAppIsParsed() {
        NmeaParser.addListener(listener)
        // Registers the receiver that takes NMEA broadcast by another app.
        NmeaReceiver.register()
        val gga = nmea("GPGGA,101010.00,2742.000,N,08519.440,E,2,09,0.9,1300.0,M,-40.0,M,,")
        // The broadcast carries the GGA and an instrument height of 1.0 m.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("np.com.softwel.swmaps.NMEA_RECEIVED")
            .putExtra("nmea", gga).putExtra("instrumentHt", 1.0).putExtra("time", 5L))
        shadowOf(Looper.getMainLooper()).idle()

        // The broadcast switches the selected source to ExtApp.
        assertEquals(AntennaType.ExtApp, NmeaParser.source)
        // Fix quality 2 is DGPS.
        assertEquals(FixType.Dgps, points.single().fixType)
        // 1300 - 40 - 1.0 (the instrument height) = 1259.
        assertEquals(1259.0, points.single().altitude, 1e-9)
        // Restores the shared source for other tests.
        NmeaParser.source = AntennaType.Internal
    }
}
