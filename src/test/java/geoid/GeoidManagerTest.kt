/*
 * Writes a tiny GTX geoid grid, loads it through GeoidManager, and checks an NMEA GGA fix from the
 * external antenna. The fix must come out with the ellipsoidal height from the sentence and the
 * orthometric height from the grid. The grid has to be loaded before the sentence is parsed;
 * loading None afterwards drops it again.
 */
package geoid

import antenna.AntennaType
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.storage.getGeoidsFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GeoidManagerTest {
    @Test
    fun chosenGtxModelGivesOrthometricHeight() {
        // a 2 x 2 grid from 27N 85E, 1 degree apart; undulations -40 -42 / -44 -46 (row by row)
        val folder = getGeoidsFolder().apply { mkdirs() }
        DataOutputStream(File(folder, "test.gtx").outputStream()).use { out ->
            listOf(27.0, 85.0, 1.0, 1.0).forEach { out.writeDouble(it) }
            out.writeInt(2)
            out.writeInt(2)
            listOf(-40f, -42f, -44f, -46f).forEach { out.writeFloat(it) }
        }
        // The file just written is the one model listed.
        assertEquals(listOf("test.gtx"), GeoidManager.listGeoidFiles())
        // Loading a file that is not there returns false.
        assertFalse(GeoidManager.loadModel("missing.gtx"))
        GeoidManager.loadModel("test.gtx")

        val points = ArrayList<GeoPoint>()
        val listener = object : LocationListener {
            override fun onPointChanged(point: GeoPoint) { points.add(point) }
            override fun onReset() {}
            override fun onFileReceived(mode: String, interval: Long) {}
        }
        NmeaParser.addListener(listener)
        NmeaParser.source = AntennaType.External
        NmeaParser.antennaOffset = 0.0
        // 2730.000 N is 27 degrees 30 minutes, or 27.5, and 08530.000 E is 85.5: the middle of the
        // grid cell. The sentence gives a height of 1300 m and a separation of -40 m.
        val gga = "GPGGA,101010.00,2730.000,N,08530.000,E,1,08,1.1,1300.0,M,-40.0,M,,"
        // The checksum is computed over the text between $ and *.
        NmeaParser.processSentence(AntennaType.External, "$" + gga + "*" + NmeaParser.computeChecksum(gga))
        NmeaParser.removeListener(listener)
        GeoidManager.loadModel("None")

        // ellipsoidal 1260 m; the undulation in the middle of the cell is -43 m
        assertEquals(1260.0, points.single().altitude, 1e-9)
        // 1260 is 1300 + (-40) from the sentence; the orthometric height 1303 is 1260 - (-43),
        // using the grid's undulation instead of the sentence's -40.
        assertEquals(1303.0, points.single().orthoHeight, 1e-4)
    }
}
