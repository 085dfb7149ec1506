/*
 * Exercises the GNSS sidebar screens of MapsActivity under Robolectric: connecting a bonded
 * Bluetooth receiver, the status screen, instrument model editing, receiver SD recording commands,
 * NTRIP input checks and the compass. start() opens the Survey project and keeps the activity, so
 * tearDown can remove the open sidebar fragment, close the project database and clear the map
 * controller. connectBluetooth builds on pressConnect and then starts GnssConnectionService itself
 * from the intent the activity requested. Receiver output is written as checksummed NMEA sentences
 * into the shadow socket's input, and waitFor pumps the main looper until the UI shows the result.
 */
package app.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import antenna.GnssInstrumentModels
import antenna.GnssSession
import antenna.NmeaParser
import app.project.ProjectDb
import app.storage.AppUtils
import com.google.android.material.navigation.NavigationView
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import serial.SerialClient

@RunWith(RobolectricTestRunner::class)
class GnssScreensTest {
    /**
     * Frames a sentence as $, the body, *, the checksum from NmeaParser, then CRLF, so the parser
     * accepts it as valid.
     */
    private fun nmea(body: String) = "$" + body + "*" + NmeaParser.computeChecksum(body) + "\r\n"

    /**
     * Polls cond until it is true, running the main looper and sleeping 20 ms between tries so
     * that work posted from reader threads reaches the UI. It fails with the given label once 5 s
     * have passed.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Null until start() runs; kept so tearDown can reach the activity's open sidebar.
     */
    private var activity: MapsActivity? = null

    @After
    fun tearDown() {
        // the sidebar screen stops listening to the parser and the service
        activity?.let { a -> a.currentFragment?.get()?.let { a.supportFragmentManager.beginTransaction().remove(it).commitNow() } }
        // Closes the shared project database and clears it, so the next test opens its own.
        ProjectDb.current?.close()
        ProjectDb.current = null
        // AppUtils holds the map controller beyond the activity; clearing it keeps one test's map
        // out of the next.
        AppUtils.setMapLayer(null)
    }

    private fun start(): MapsActivity {
        val app = RuntimeEnvironment.getApplication()
        // Grants location, Bluetooth connect and storage permissions up front, so no runtime
        // permission request interrupts setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BackgroundMapType", 0).commit()
        val intent = Intent(app, MapsActivity::class.java).putExtra("projectName", "Survey")
        // visible() attaches the window so views can be clicked, and idleFor 100 ms runs startup
        // work that was posted with a short delay.
        val controller = Robolectric.buildActivity(MapsActivity::class.java, intent).setup().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity = controller.get()
        return controller.get()
    }

    /**
     * Handles returned by connectBluetooth: the connect screen, the started service's controller,
     * and a socket to the bonded device through which the test feeds receiver output and reads the
     * commands the app sends.
     */
    private class Connected(val screen: View, val service: ServiceController<GnssConnectionService>, val socket: BluetoothSocket)

    /** Picks the paired receiver [name] and the instrument [model] on the connect screen and presses Connect. */
    private fun pressConnect(activity: MapsActivity, name: String?, model: String): Pair<View, BluetoothDevice> {
        /**
         * A fixed address is used; the name may be null to model a receiver that reports no name.
         */
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        /**
         * Enables the default adapter and makes this device its only bonded device.
         */
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu

        // drawer: external Bluetooth GNSS; the bonded receiver is listed and selected
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_bt_ext_gps))
        shadowOf(Looper.getMainLooper()).idle()
        /**
         * The drawer item replaces the current sidebar fragment, which must now be a
         * GnssConnectionFragment.
         */
        val view = (activity.currentFragment!!.get() as GnssConnectionFragment).requireView()
        /**
         * The spinner position is taken from the index of the named model in
         * GnssInstrumentModels.getAll(), which relies on the spinner listing models in that same
         * order.
         */
        view.findViewById<Spinner>(R.id.spnInstrumentModel).setSelection(GnssInstrumentModels.getAll().indexOfFirst { it.name == model })
        view.findViewById<EditText>(R.id.txtInstrumentHeight).setText("2.0")
        view.findViewById<Button>(R.id.btnConnect).performClick()
        return Pair(view, device)
    }

    /** Connects the paired receiver [name] with the instrument [model] through the connect screen. */
    private fun connectBluetooth(activity: MapsActivity, name: String, model: String): Connected {
        val app = RuntimeEnvironment.getApplication()
        val (view, device) = pressConnect(activity, name, model)
        // Robolectric records started services but does not run them, so the test takes the
        // recorded intent and builds the service itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(GnssConnectionService::class.java.name, started.component!!.className)
        // create() followed by startCommand with flags 0 and start id 1 runs the service's start
        // path as the system would.
        val service = Robolectric.buildService(GnssConnectionService::class.java, started).create().startCommand(0, 1)
        // The connection completes asynchronously; the button text changing to Disconnect marks it
        // as finished.
        waitFor("connected screen") { view.findViewById<Button>(R.id.btnConnect).text.toString() == "Disconnect" }
        assertTrue(GnssConnectionService.isConnected)
        // Opens an RFCOMM socket to the same device on the serial port profile UUID, which gives
        // the test access to that device's input feeder and output sink.
        return Connected(view, service, device.createRfcommSocketToServiceRecord(SerialClient.SPP_UUID))
    }

    @Test
    fun unnamedReceiverIsRefusedForTheSsageModel() {
        // Passes a null device name together with the SSAGE model and presses Connect.
        pressConnect(start(), null, "SSAGE")
        assertEquals("Incompatible Receiver!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothReceiverFromConnectScreenToStatus() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val connected = connectBluetooth(activity, "GNSS Rover", "Generic NMEA")
        val view = connected.screen
        val service = connected.service
        val socket = connected.socket
        // One GSV sentence reports two satellites, and one GGA sentence reports fix quality 1. In
        // ddmm.mmm form, 2742.000,N is 27°42' = 27.7° and 08519.440,E is 85°19.44' = 85.324°.
        shadowOf(socket).inputStreamFeeder.write((nmea("GPGSV,1,1,02,04,40,083,46,05,17,308,41") +
            nmea("GPGGA,101010.00,2742.000,N,08519.440,E,1,08,1.1,1300.0,M,-40.0,M,,")).toByteArray())
        waitFor("position on the connect screen") {
            view.findViewById<TextView>(R.id.txtPositionInfo).text.contains("Fix type: Single")
        }
        // The same fix also reaches the map controller as a marker tagged MY_LOCATION.
        waitFor("position on the map") { AppUtils.getMapLayer()!!.markers.any { it.tag == "MY_LOCATION" } }

        activity.onNavigationItemSelected(menu.findItem(R.id.nav_gps_status))
        shadowOf(Looper.getMainLooper()).idle()
        val status = (activity.currentFragment!!.get() as GnssStatusFragment).requireView()
        // A fresh GSV series is sent after the status screen opens, because the earlier sentences
        // arrived before it existed.
        shadowOf(socket).inputStreamFeeder.write(nmea("GPGSV,1,1,02,04,40,083,46,05,17,308,41").toByteArray())
        waitFor("status") { status.findViewById<TextView>(R.id.deviceText).text.contains("GNSS Rover") }
        // The two satellites from the GSV header appear as the count in view.
        assertTrue(status.findViewById<TextView>(R.id.statusText).text.contains("Satellites in view: 2"))
        // the screen is redrawn after each GSV series
        shadowOf(socket).inputStreamFeeder.write((nmea("GPGGA,101011.00,2742.000,N,08519.440,E,4,08,1.1,1300.0,M,-40.0,M,,") +
            nmea("GPGSV,1,1,02,04,40,083,46,05,17,308,41")).toByteArray())
        // GGA quality 4 is shown as RTK Fixed, but only after the following GSV series triggers a
        // redraw.
        waitFor("RTK fix on the status screen") { status.findViewById<TextView>(R.id.statusText).text.contains("Fix type: RTK Fixed") }

        // Destroying the service ends the connection, and the isConnected flag must then read
        // false.
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(GnssConnectionService.isConnected)
    }

    /**
     * Runs pending main-looper work first so the dialog opened by the last click exists, then
     * returns the newest dialog as an AppCompat AlertDialog.
     */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun instrumentModelIsAddedEditedAndDeleted() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // The USB connect screen uses the same GnssConnectionFragment, with the model spinner and
        // the add and edit buttons.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_usb_ext_gps))
        shadowOf(Looper.getMainLooper()).idle()
        val view = (activity.currentFragment!!.get() as GnssConnectionFragment).requireView()
        val spinner = view.findViewById<Spinner>(R.id.spnInstrumentModel)
        // The count before adding; the new model is expected at this index, at the end of the
        // list.
        val models = spinner.count

        view.findViewById<ImageButton>(R.id.btnAddModel).performClick()
        var dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.txtName)!!.setText("Rover X")
        // Custom commands are entered one per line, here with a trailing newline.
        dialog.findViewById<EditText>(R.id.txtCC)!!.setText("LOG GPGGA 1\nUNLOG\n")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(models + 1, spinner.count)

        spinner.setSelection(models)
        view.findViewById<ImageButton>(R.id.btnEditModel).performClick()
        dialog = latestDialog()
        // The trailing newline is not kept: the text comes back as two lines joined by a single
        // newline.
        assertEquals("LOG GPGGA 1\nUNLOG", dialog.findViewById<EditText>(R.id.txtCC)!!.text.toString())
        dialog.findViewById<EditText>(R.id.txtName)!!.setText("Rover Y")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // saved in the app folder: a fresh load finds it
        GnssSession.initialize()
        // After the reload the edited model is still last, and its command text is split into two
        // entries.
        assertEquals("Rover Y", GnssInstrumentModels.getAll().last().name)
        assertEquals(listOf("LOG GPGGA 1", "UNLOG"), GnssInstrumentModels.getAll().last().ccList)

        // Lets the UI process the save before the custom model at index models is selected again.
        shadowOf(Looper.getMainLooper()).idle()
        spinner.setSelection(models)
        view.findViewById<ImageButton>(R.id.btnEditModel).performClick()
        // The neutral button asks for deletion, and the positive button of the confirmation that
        // follows completes it.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        GnssSession.initialize()
        // After the delete and a reload, the number of models is back to the starting count.
        assertEquals(models, GnssInstrumentModels.getAll().size)

        // a default model cannot be edited
        spinner.setSelection(0)
        view.findViewById<ImageButton>(R.id.btnEditModel).performClick()
        assertEquals("Cannot edit default model", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ssageReceiverRecordingStateAndCommands() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val connected = connectBluetooth(activity, "SSAGE R1", "SSAGE")
        // Bytes the app writes to the receiver collect in this sink; sent() drains whatever is
        // available, so each check sees only the newest command.
        val sink = shadowOf(connected.socket).outputStreamSink
        fun sent(): String = ByteArray(sink.available()).also { sink.read(it) }.let { String(it) }

        activity.onNavigationItemSelected(menu.findItem(R.id.nav_gps_ssage))
        shadowOf(Looper.getMainLooper()).idle()
        val panel = (activity.currentFragment!!.get() as GnssFragment).requireView()
        // Opening the SSAGE panel queries the receiver for its recording state.
        assertEquals("REC_STATE\r\n", sent())

        shadowOf(connected.socket).inputStreamFeeder.write(nmea("GNREC,/LOG01.TXT,2048").toByteArray())
        // The GNREC reply carries path /LOG01.TXT and size 2048 bytes, shown as the bare file name
        // and 2048 / 1024 = 2 KB.
        waitFor("recording state") { panel.findViewById<TextView>(R.id.sd_file).text.toString() == "Recording: LOG01.TXT (2 KB)" }
        panel.findViewById<Button>(R.id.btn_sd_card).performClick()
        // Pressing the SD card button while recording sends REC_OFF.
        assertEquals("REC_OFF\r\n", sent())
        // an update posted just as the panel closes is dropped
        closeAfterPost(activity) { (it as GnssFragment).onFileReceived("OFF", 0) }
        // Destroying the service leaves no connection open when the test ends.
        connected.service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [post] on another thread against the open sidebar, then opens the compass before the main looper runs. */
    private fun closeAfterPost(activity: MapsActivity, post: (BaseMapFragment) -> Unit) {
        // The sidebar fragment open now, captured before the compass replaces it.
        val open = activity.currentFragment!!.get()!!
        // join() makes the posting thread finish first, so its main-thread work is queued while
        // the fragment is still open and only runs after the fragment has been removed.
        Thread { post(open) }.apply { start(); join() }
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_compass))
        // Runs the replacement transaction at once, so the queued update meets a closed fragment
        // when the looper idles.
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        // Reaching this point means running the late update raised nothing, and the compass is now
        // the current screen.
        assertTrue(activity.currentFragment!!.get() is CompassFragment)
    }

    @Test
    fun ntripConnectWithoutPortAndRateAfterClosing() {
        val activity = start()
        val connected = connectBluetooth(activity, "GNSS Rover", "u-blox RTK")
        val app = RuntimeEnvironment.getApplication()
        // Routes bindService for GnssConnectionService to the running service's binder, so the
        // NTRIP screen connects to the live service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GnssConnectionService::class.java), connected.service.get().onBind(Intent()))
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_gps_ntrip))
        shadowOf(Looper.getMainLooper()).idle()
        val ntrip = activity.currentFragment!!.get() as NtripFragment
        // With the port cleared, Connect is refused with a toast before any connection attempt.
        ntrip.requireView().findViewById<EditText>(R.id.ntripPort).setText("")
        ntrip.requireView().findViewById<Button>(R.id.ntripConnectButton).performClick()
        assertEquals("Invalid Address/Port.", ShadowToast.getTextOfLatestToast())

        // the rate is shown from the second count on, at most every 0.5 s
        Thread.sleep(600)
        // Two counts, 1000 and then 2000, arrive more than 0.5 s apart, so the second one produces
        // a rate update posted to the main thread. closeAfterPost checks that this update is
        // dropped once the screen has closed.
        ntrip.onBytesReceived(1000)
        Thread.sleep(600)
        closeAfterPost(activity) { ntrip.onBytesReceived(2000) }
        connected.service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun compassShowsTheHeadingOfThePhone() {
        val activity = start()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_compass))
        shadowOf(Looper.getMainLooper()).idle()
        val compass = (activity.currentFragment!!.get() as CompassFragment).requireView()
        // phone lying flat, the magnetic field along its -x axis: the top of the phone points east
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // 9.81 on z is gravity, so the phone lies face up. With north to the left (-x), turning
        // 90° clockwise reaches the phone's top (+y), which gives 90°. The -40 on z is the field's
        // downward dip.
        for ((type, values) in listOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(-20f, 0f, -40f)))
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())
        // Lets any update posted by the sensor listener reach the title before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Heading: 90°", compass.findViewById<TextView>(R.id.tvCompassTitle).text.toString())
    }
}
