/*
 * Runs the GNSS connection service over Robolectric's shadow Bluetooth. A receiver's NMEA bytes
 * must reach the NmeaParser listeners, the model's start command must be written to the device,
 * and destroying the service must drop the connection. Two further checks cover an unnamed device
 * in the device list and a receiver that cannot connect. The tests share NmeaParser's global
 * source and listeners, so each test resets them at its end.
 */
package antenna

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Looper
import app.layers.DeviceListAdapter
import org.robolectric.RuntimeEnvironment
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import serial.SerialClient
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionTest {
    /**
     * Frames a sentence body with the dollar sign, the computed checksum and CRLF.
     */
    private fun nmea(body: String) = "$" + body + "*" + NmeaParser.computeChecksum(body) + "\r\n"

    /**
     * Polls for up to 5 seconds, running the main looper between polls so that callbacks posted
     * there are delivered.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun receiverPositionReachesListenersUntilDisconnect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("GNSS Rover")
        val points = ArrayList<GeoPoint>()
        val listener = object : LocationListener {
            override fun onPointChanged(point: GeoPoint) { synchronized(points) { points.add(point) } }
            override fun onReset() {}
            override fun onFileReceived(mode: String, interval: Long) {}
        }
        NmeaParser.addListener(listener)

        // as GnssConnectionFragment.connectBluetooth starts the service
        val model = ConnectionType("Generic NMEA", arrayOf("\$PCMD,ON"), arrayOf(), true, false)
        // Uses an antenna offset of 1.5 m; the model's first array holds the command sent on
        // connect.
        GnssConnectionService.start(model, BluetoothConnection(device), 1.5, "")
        val controller = Robolectric.buildService(GnssConnectionService::class.java).create().startCommand(0, 1)
        waitFor("connection") { GnssConnectionService.isConnected && NmeaParser.source == AntennaType.External }
        assertEquals("GNSS Rover", GnssConnectionService.gnssReceiver!!.connection.name)

        // the receiver's bytes come through its SPP socket
        val socket = device.createRfcommSocketToServiceRecord(SerialClient.SPP_UUID)
        val sink = shadowOf(socket).outputStreamSink
        waitFor("connect commands") { sink.available() > 0 }
        val sent = ByteArray(sink.available()).also { sink.read(it) }
        // The command must go out with CRLF appended.
        assertEquals("\$PCMD,ON\r\n", String(sent))
        shadowOf(socket).inputStreamFeeder.write(nmea("GPGGA,101010.00,2742.000,N,08519.440,E,1,08,1.1,1300.0,M,-40.0,M,,").toByteArray())
        waitFor("position") { synchronized(points) { points.isNotEmpty() } }
        val p = synchronized(points) { points[0] }
        // 2742.000 is degrees and minutes: 27 + 42/60 = 27.7.
        assertEquals(27.7, p.latitude, 1e-9)
        assertEquals(FixType.Single, p.fixType)
        // 1300 above sea level, plus the separation of -40, minus the 1.5 antenna offset gives
        // 1258.5.
        assertEquals(1258.5, p.altitude, 1e-9)

        controller.destroy()
        assertFalse(GnssConnectionService.isConnected)
        // The parser's fix type must be Invalid once the service is destroyed.
        assertEquals(FixType.Invalid, NmeaParser.fixType)
        NmeaParser.removeListener(listener)
        // Restores the shared source for other tests.
        NmeaParser.source = AntennaType.Internal
    }

    @Test
    fun unnamedDeviceIsListed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        // A device whose name was never set must still give a name, the empty string.
        assertEquals("", DeviceListAdapter(RuntimeEnvironment.getApplication(), mutableListOf(device)).getDeviceName(0))
    }

    @Test
    fun serviceStopsWhenReceiverCannotConnect() {
        val failing = object : DataConnection {
            override val name = "receiver"
            override var listener: ConnectionListener? = null
            // connect throws at once, so the failure happens during startCommand.
            override fun connect() = throw IOException("no link")
            override fun disconnect() {}
            override fun write(data: ByteArray) {}
            override fun sendLine(msg: String) {}
        }
        GnssConnectionService.start(ConnectionType("Generic NMEA", arrayOf(), arrayOf(), true, false), failing, 0.0, "")
        val controller = Robolectric.buildService(GnssConnectionService::class.java).create().startCommand(0, 1)
        // The service must stop itself when its connection fails.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }
}
