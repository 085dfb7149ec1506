/*
 * Runs a serial GNSS connection end to end on Robolectric's USB shadows. cdcReceiver builds a fake
 * device, which is registered with the shadow UsbManager, and the service is started over a
 * SerialDriver on it. A permission broadcast lets the port open. NMEA bytes are then pushed in as
 * incoming USB data until NmeaParser hands a point to the test's listener. The second test checks
 * that the device path stands in as the name when the device reports no product.
 */
package antenna

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import app.layers.DeviceListAdapter
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbConnectionTest {
    /**
     * The checksum comes from the parser's own computeChecksum, so the sentence carries exactly
     * the value the parser expects.
     */
    private fun nmea(body: String) = "$" + body + "*" + NmeaParser.computeChecksum(body) + "\r\n"

    /**
     * The loop checks every 20 ms for up to 5 s and idles the main looper between checks, so a
     * broadcast receiver or a callback posted there can run.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A CDC ACM receiver: one data interface with a bulk endpoint each way (64-byte packets). */
    private fun cdcReceiver(product: String? = "u-blox GNSS receiver"): UsbDevice {
        // The interface has number 1, alternate setting 0 and the CDC data class; in the endpoints
        // below, 0x81 has the direction bit set and so carries data in from the device, while 0x01
        // carries data out to it.
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "GNSS", 0, 50)
        config.setInterfaces(arrayOf(data))
        // The device path given here is also the name the second test expects when product is
        // null.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01A9, 0, 0, 0, "u-blox AG",
            product, "1.00", arrayOf(config), "", false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    @Test
    fun receiverPositionArrivesOverUsbSerial() {
        val app = RuntimeEnvironment.getApplication()
        val device = cdcReceiver()
        // The device is marked as already permitted in the shadow, and the broadcast below still
        // delivers the grant to the port.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        val points = ArrayList<GeoPoint>()
        val listener = object : LocationListener {
            // The parser may call from the reader thread, so every access to points locks the
            // list.
            override fun onPointChanged(point: GeoPoint) { synchronized(points) { points.add(point) } }
            override fun onReset() {}
            override fun onFileReceived(mode: String, interval: Long) {}
        }
        NmeaParser.addListener(listener)

        // as GnssConnectionFragment.connectUsb starts the service
        val connection = SerialDriver(UsbDeviceInterface(device, 0), 115200)
        GnssConnectionService.start(ConnectionType("u-blox", arrayOf(), arrayOf(), true, false), connection, 0.0, "")
        // create followed by startCommand stands in for the system starting the service.
        val controller = Robolectric.buildService(GnssConnectionService::class.java).create().startCommand(0, 1)
        // the user grants the permission the port asked for
        app.sendBroadcast(Intent(UsbSerialPort.ACTION_USB_PERMISSION).setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitFor("connection") { GnssConnectionService.isConnected }
        // The connection takes its name from the device's product string.
        assertEquals("u-blox GNSS receiver", GnssConnectionService.gnssReceiver!!.connection.name)

        // Fix quality 5 in GGA means RTK float, and 08519.440 E is 85° 19.440', which is 85.324°,
        // the value checked below.
        val sentence = nmea("GNGGA,101010.00,2742.000,N,08519.440,E,5,18,0.8,1300.0,M,-40.0,M,2.0,0001")
        // whole 64-byte packets, padded with line ends
        val packet = (sentence + "\n".repeat(128 - sentence.length)).toByteArray()
        waitFor("position") {
            try {
                // The packet is written again on every poll until a point arrives, so data dropped
                // before the reader was ready is simply sent again.
                if (points.isEmpty()) shadowOf(connection.port.connection).writeIncomingData(packet)
            } catch (reader: IllegalStateException) {
                // the reader thread has not queued its first request yet
            }
            synchronized(points) { points.isNotEmpty() }
        }
        val p = synchronized(points) { points[0] }
        assertEquals(FixType.RtkFloat, p.fixType)
        assertEquals(85.324, p.longitude, 1e-9)

        // Destroying the service must drop the connection. The listener and parser source are
        // static, so they are then reset for later tests.
        controller.destroy()
        assertFalse(GnssConnectionService.isConnected)
        NmeaParser.removeListener(listener)
        NmeaParser.source = AntennaType.Internal
    }

    @Test
    fun receiverWithoutProductNameIsListedByDeviceName() {
        // With a null product string, productName and the device list both fall back to the device
        // path.
        val port = UsbDeviceInterface(cdcReceiver(product = null), 0)
        assertEquals("/dev/bus/usb/001/002", port.productName)
        assertEquals("/dev/bus/usb/001/002", DeviceListAdapter(RuntimeEnvironment.getApplication(), mutableListOf(port)).getDeviceName(0))
    }
}
