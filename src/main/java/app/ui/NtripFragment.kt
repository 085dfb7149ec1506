/*
 * Shows an NTRIP caster connection form and keeps it in step with a bound GnssConnectionService,
 * whose NTRIP callbacks and RtcmAntennaManager antenna changes drive the button, data rate and
 * base-antenna text. onViewCreated binds the service, registers this fragment as a listener, sets
 * the form's state and loads saved settings; onDestroyView removes both listeners and empties the
 * view cache; onDestroy unbinds. Form values go to default preferences on every connect or
 * disconnect click and come back from them when the view is created. Every view access goes
 * through findViewCached, which caches views by id for the current view hierarchy.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import antenna.NtripClient
import antenna.NtripListener
import antenna.RtcmAntennaManager
import app.storage.AppUtils
import app.storage.ViewIds
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import kotlin.math.roundToInt

class NtripFragment : BaseMapFragment(), NtripListener, RtcmAntennaManager.AntennaListener {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so
     * handleConnectClick reaches it only through safe calls and a click before binding completes
     * does nothing.
     */
    private var service: GnssConnectionService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            this@NtripFragment.service = (service as GnssConnectionService.ServiceBinder).getService()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            this@NtripFragment.service = null
        }
    }

    /**
     * Maps a view id to the view found for it; it must be cleared when the view hierarchy is
     * destroyed, or lookups would return views from a destroyed layout.
     */
    var viewCache = mutableMapOf<Int, View>()

    /**
     * Result callback given to SourceTableFetcher: an empty list only shows a toast, otherwise a
     * dialog lists the names and the chosen one is written into the mountpoint field.
     */
    inner class MountpointPicker : Function1<ArrayList<String>, Unit> {
        override fun invoke(it: ArrayList<String>) {
            if (it.size == 0) {
                Toast.makeText(context, "No mountpoints found!", Toast.LENGTH_SHORT).show()
                return
            }
            val builder = AlertDialog.Builder(context)
            val mountpoints = it.toTypedArray()
            // which is the index of the tapped row, matching the same array passed to setItems.
            builder.setItems(mountpoints) { _, which ->
                val mountpoint = mountpoints[which]
                findViewCached<TextInputEditText>(ViewIds.ntripMountpoint)!!.setText(mountpoint)
            }
            builder.create().show()

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_ntrip, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the connection made by bindGnssService in onViewCreated.
        unbindGnssService()
    }

    /**
     * Undoes the two listener registrations made in onViewCreated, then empties the cache so the
     * next view is looked up afresh.
     */
    override fun onDestroyView() {
        GnssConnectionService.removeNtripListener(this)
        RtcmAntennaManager.removeListener(this)
        super.onDestroyView()
        clearViews()
    }

    // Throttle rate updates to at most one every 0.5 s
    private var lastTimeMillis = System.currentTimeMillis()
    /**
     * Cumulative byte count at the last accepted sample; 0 marks that no sample has been taken
     * yet.
     */
    private var lastBytes = 0L

    @SuppressLint("SetTextI18n")
    override fun onBytesReceived(bytes: Long) {
        // Throttle polling rate
        val curMillis = System.currentTimeMillis()
        // Worked example: lastBytes 10000, bytes 10600 and 600 ms elapsed gives 600 / 0.6 = 1000
        // B/s; a count below lastBytes is clamped to 0.
        val deltaS = (curMillis - lastTimeMillis) / 1000.0  // Convert to seconds
        // Calls within 0.5 s of the last accepted one change nothing, not even the stored values,
        // so the next accepted call measures over the whole interval.
        if (deltaS > 0.5) {
            val dataRate = Math.max((bytes - lastBytes) / deltaS, 0.0)

            // Don't display the first value, which is 0 or garbage
            if (lastBytes != 0L) {
                // Listener callbacks are posted to the UI thread before touching views. If the
                // activity or the view is gone the update is dropped, but the counters below still
                // advance.
                activity?.runOnUiThread {
                    showRate(dataRate)
                }
            }
            lastTimeMillis = curMillis
            lastBytes = bytes
        }
    }

    private fun updateBaseInfo() {
        findViewCached<TextView>(ViewIds.baseAntennaInfo)?.text =
            "Base Antenna: ${RtcmAntennaManager.antenna.name}\ndZ=${RtcmAntennaManager.antenna.up}mm"
    }

    private fun showRate(dataRate: Double) {
        // For example 1234.6 B/s is shown as "1235 B/s".
        val rateInt = dataRate.roundToInt()
        findViewCached<TextView>(ViewIds.ntripDataRate)?.text = "$rateInt B/s"
    }

    private fun bindGnssService() {
        val intent = Intent(activity, GnssConnectionService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; the binding belongs to the activity, and
        // the service field is filled in later by the connection callback, not here.
        requireActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindGnssService() {
        // Must be given the same connection object that bindGnssService passed to bindService.
        requireActivity().unbindService(connection)
    }

    /**
     * Uses the same keys as saveSettings; missing keys give empty fields and unchecked boxes.
     * Because this runs after onViewCreated sets the base-PCO box from
     * RtcmAntennaManager.isEnabled, the stored preference decides that box's final state.
     */
    private fun loadSettings() {
        findViewCached<TextInputEditText>(ViewIds.ntripAddress)!!.setText(
            AppUtils.getDefaultPreferences().getString("NtripAddress", "")
        )
        findViewCached<TextInputEditText>(ViewIds.ntripPort)!!.setText(
            AppUtils.getDefaultPreferences().getString("NtripPort", "")
        )
        findViewCached<TextInputEditText>(ViewIds.ntripMountpoint)!!.setText(
            AppUtils.getDefaultPreferences().getString("NtripMp", "")
        )
        findViewCached<TextInputEditText>(ViewIds.ntripUser)!!.setText(
            AppUtils.getDefaultPreferences().getString("NtripUser", "")
        )
        findViewCached<TextInputEditText>(ViewIds.ntripPassword)!!.setText(
            AppUtils.getDefaultPreferences().getString("NtripPwd", "")
        )
        findViewCached<CheckBox>(ViewIds.ntripSendGga)!!.isChecked =
            AppUtils.getDefaultPreferences().getBoolean("NtripSendGGA", false)
        findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.isChecked =
            AppUtils.getDefaultPreferences().getBoolean("NtripBasePco", false)
    }

    /**
     * Each value is written with its own editor and applied asynchronously; a missing checkbox is
     * stored as false.
     */
    private fun saveSettings() {
        AppUtils.getDefaultPreferences().edit()
            .putString(
                "NtripAddress", findViewCached<TextInputEditText>(ViewIds.ntripAddress)?.text.toString()
            ).apply()
        AppUtils.getDefaultPreferences().edit()
            .putString("NtripPort", findViewCached<TextInputEditText>(ViewIds.ntripPort)?.text.toString())
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putString("NtripMp", findViewCached<TextInputEditText>(ViewIds.ntripMountpoint)?.text.toString())
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putString("NtripUser", findViewCached<TextInputEditText>(ViewIds.ntripUser)?.text.toString())
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putString("NtripPwd", findViewCached<TextInputEditText>(ViewIds.ntripPassword)?.text.toString())
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putBoolean("NtripSendGGA", findViewCached<CheckBox>(ViewIds.ntripSendGga)?.isChecked ?: false)
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putBoolean("NtripBasePco", findViewCached<CheckBox>(ViewIds.ntripBasePco)?.isChecked ?: false)
            .apply()
    }

    /**
     * Connected means the button offers disconnect, the rate resets to "0 B/s" and every input is
     * disabled so settings cannot change mid-session.
     */
    private fun setConnectedUi(connected: Boolean) {
        // Update Views based on the connected state
        findViewCached<Button>(ViewIds.ntripConnectButton)!!.text = if (connected) getString(R.string.disconnect) else getString(R.string.connect)

        if (connected) findViewCached<TextView>(ViewIds.ntripDataRate)!!.text = "0 B/s" else findViewCached<TextView>(
            ViewIds.ntripDataRate
        )!!.text = getString(R.string.not_connected)

        findViewCached<TextInputEditText>(ViewIds.ntripAddress)!!.isEnabled = !connected
        findViewCached<TextInputEditText>(ViewIds.ntripPort)!!.isEnabled = !connected
        findViewCached<TextInputEditText>(ViewIds.ntripMountpoint)!!.isEnabled = !connected
        findViewCached<TextInputEditText>(ViewIds.ntripUser)!!.isEnabled = !connected
        findViewCached<TextInputEditText>(ViewIds.ntripPassword)!!.isEnabled = !connected
        findViewCached<CheckBox>(ViewIds.ntripSendGga)!!.isEnabled = !connected
        findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.isEnabled = !connected

        // Base antenna text appears only when connected with antenna correction enabled.
        if (connected && RtcmAntennaManager.isEnabled) {
            findViewCached<TextView>(ViewIds.baseAntennaInfo)!!.text = "Base Antenna: ${RtcmAntennaManager.antenna.name}\ndZ=${RtcmAntennaManager.antenna.up}mm"
        } else {
            // When disconnecting we clear the text to "disable", otherwise we add the text
            findViewCached<TextView>(ViewIds.baseAntennaInfo)!!.text = ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindGnssService()

        // Only show antenna settings for supported receivers
        if (RtcmAntennaManager.supportedReceivers.contains(GnssConnectionService.gnssReceiver?.model?.name)) {
            findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.visibility = View.VISIBLE
        } else {
            findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.visibility = View.GONE
        }
        findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.isChecked = RtcmAntennaManager.isEnabled

        RtcmAntennaManager.addListener(this)

        findViewCached<ImageButton>(ViewIds.maximizeButton)!!.setOnClickListener { view -> handleMaximizeClick(view) }

        updateMaximizeIcon(findViewCached<ImageButton>(ViewIds.maximizeButton)!!)

        findViewCached<ImageButton>(ViewIds.minimizeButton)!!.setOnClickListener { view -> handleMinimizeClick(view) }

        // Update the connect button with the existing state of Ntrip
        findViewCached<Button>(ViewIds.ntripConnectButton)?.text =
            if (GnssConnectionService.ntripClient?.isSocketConnected() == true) "Disconnect" else "Connect"
        setConnectedUi(GnssConnectionService.ntripClient?.isSocketConnected() == true)

        loadSettings()

        findViewCached<ImageButton>(ViewIds.fetchMountpointsButton)!!.setOnClickListener { view ->
            fetchMountpoints(view)
        }

        // Registered after the form has its initial state, so NTRIP callbacks update an already
        // populated form.
        GnssConnectionService.addNtripListener(this)

        findViewCached<Button>(ViewIds.ntripConnectButton)!!.setOnClickListener { view ->
            handleConnectClick(view)
        }
    }

    /**
     * Settings are saved on every click, connect or disconnect, and the antenna is reset to the
     * default before either branch.
     */
    private fun handleConnectClick(view: View) {
        saveSettings()
        // Reset the antenna to the default
        RtcmAntennaManager.antenna = RtcmAntennaManager.defaultAntenna

        if (GnssConnectionService.isNtripConnected) {
            service?.resetNtrip()
            findViewCached<Button>(ViewIds.ntripConnectButton)?.setText(R.string.connect)
        } else {
            var address = findViewCached<TextInputEditText>(ViewIds.ntripAddress)?.text.toString()
            if (address.count { it == ',' } == 3) {
                // Change comma to period if someone put in the address as "123,456,789,321"
                address = address.replace(',', '.')
            }
            // The checkbox is copied into isEnabled before connecting, so setConnectedUi and
            // updateBaseInfo see the user's choice.
            RtcmAntennaManager.isEnabled = findViewCached<CheckBox>(ViewIds.ntripBasePco)!!.isChecked
            // An empty or non-numeric port is reported as in fetchMountpoints and not connected.
            val port = findViewCached<TextInputEditText>(ViewIds.ntripPort)?.text.toString().toIntOrNull()
                ?: return showToast("Invalid Address/Port.")
            // The form is not switched to its connected state here; that happens when onConnected
            // arrives.
            service?.connectNtrip(
                address,
                port,
                findViewCached<TextInputEditText>(ViewIds.ntripMountpoint)?.text.toString(),
                findViewCached<TextInputEditText>(ViewIds.ntripUser)?.text.toString(),
                findViewCached<TextInputEditText>(ViewIds.ntripPassword)?.text.toString(),
                findViewCached<CheckBox>(ViewIds.ntripSendGga)?.isChecked ?: false
            )
        }
    }

    private fun handleMinimizeClick(view: View) {
        // Throws if no sidebar listener is set, unlike handleMaximizeClick, which skips the call.
        sidebarListener!!.onMinimize()
    }

    private fun handleMaximizeClick(view: View) {
        sidebarListener?.onMaximize()

        // Toggle the icon for the bar
        updateMaximizeIcon(findViewCached<ImageButton>(ViewIds.maximizeButton)!!)
    }

    /**
     * An empty or non-numeric port makes toInt throw; that exception, and one from a missing view,
     * is caught and shown as the same toast.
     */
    private fun fetchMountpoints(view: View) {
        try {
            var address = findViewCached<TextInputEditText>(ViewIds.ntripAddress)!!.text.toString()
            if (address.count { it == ',' } == 3) {
                // Change comma to period if someone put in the address as "123,456,789,321"
                address = address.replace(',', '.')
            }
            val port = findViewCached<TextInputEditText>(ViewIds.ntripPort)!!.text.toString().toInt()
            Toast.makeText(context, "Getting Mountpoints", Toast.LENGTH_SHORT).show()
            // The fetch is started with execute and its result list is delivered to
            // MountpointPicker.
            NtripClient.SourceTableFetcher(address, port, MountpointPicker()).execute()
        } catch (e: Exception) {
            Toast.makeText(context, "Invalid Address/Port.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Callbacks can arrive off the main thread, so the toast is posted to the UI thread and
     * skipped when there is no activity.
     */
    override fun onError(msg: String) {
        activity?.runOnUiThread {
            showToast(msg)
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onConnected() {
        activity?.runOnUiThread {
            // The view can be destroyed between posting and running, so the update is skipped
            // then.
            if (view != null) showConnected()
        }
    }

    private fun showConnected() {
        // Note redundancy here and in setConnectedUi
        findViewCached<Button>(ViewIds.ntripConnectButton)?.setText(getString(R.string.disconnect))
        findViewCached<TextView>(ViewIds.ntripDataRate)?.text = "0 B/s"
        // Passes the live socket state, so if the socket has already closed the form ends in its
        // disconnected state despite the lines above.
        setConnectedUi(GnssConnectionService.ntripClient?.isSocketConnected() == true)
    }


    override fun onClosed() {
        activity?.runOnUiThread {
            if (view != null) showDisconnected()
        }
    }

    private fun showDisconnected() {
        // Note redundancy here and in setConnectedUi
        findViewCached<Button>(ViewIds.ntripConnectButton)?.setText(getString(R.string.connect))
        findViewCached<TextView>(ViewIds.ntripDataRate)?.setText(R.string.not_connected)
        setConnectedUi(false)
    }

    /**
     * Updates the antenna text whenever the antenna changes, whether or not a session is
     * connected.
     */
    override fun onAntennaChanged() {
        activity?.runOnUiThread {
            updateBaseInfo()
        }
    }

    fun clearViews() {
        viewCache.clear()
    }

    /**
     * Looks in the cache first; on a miss it searches the current view and caches only a view that
     * was found, so failed lookups are retried next time. T is not reified, so a wrong type is not
     * caught by this cast but where the caller uses the result.
     */
    fun <T : View> findViewCached(id: Int): T? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as? T
    }

}
