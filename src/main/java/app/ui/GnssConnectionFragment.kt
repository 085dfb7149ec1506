/*
 * Lets the user pick a paired Bluetooth device or a USB serial port together with an instrument
 * model, then starts or stops GnssConnectionService and shows the receiver's latest position. The
 * mode is fixed per instance by create(bluetooth) and read by onViewCreated. onViewCreated builds
 * the device list and, in USB mode, registers a broadcast receiver for attach and detach events.
 * It also registers the fragment as a listener with the service and NmeaParser. refreshState is
 * the one place that re-syncs the model spinner, the selected row and which controls are enabled,
 * depending on GnssConnectionService.isConnected. The last device, interface, baud rate and
 * raw-record flag persist in default preferences so the next screen can restore them.
 */
package app.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import antenna.AntennaType
import antenna.BluetoothConnection
import antenna.BluetoothDeviceBase
import antenna.BluetoothNtripClient
import antenna.ConnectionListener
import antenna.ConnectionType
import antenna.DeviceSettings
import antenna.FixType
import antenna.GeoPoint
import antenna.GnssInstrumentModels
import antenna.LocationListener
import antenna.NmeaParser
import antenna.SerialDriver
import antenna.UsbDeviceInterface

import app.layers.DeviceListAdapter

import app.storage.AppUtils
import app.storage.UnitFormatter
import app.storage.ViewIds

import com.felhr.deviceids.CH34xIds
import com.felhr.deviceids.CP210xIds
import com.felhr.deviceids.FTDISioIds
import com.felhr.deviceids.PL2303Ids
import com.felhr.usbserial.UsbSerialDevice

import dialogs.InstrumentModelDialog

import java.text.SimpleDateFormat

import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService

import com.google.android.material.navigation.NavigationView
import androidx.core.content.ContextCompat

/**
 * Acts as ConnectionListener for service connect, disconnect and error events, and as
 * LocationListener for parsed points. Both registrations happen in onViewCreated and are undone in
 * onDestroyView.
 */
class GnssConnectionFragment : BaseMapFragment(), ConnectionListener, LocationListener {

    /**
     * Assigned in onViewCreated and replaced by reloadDevices. refreshState, onModelSelected and
     * both connect methods read it, so none of them may run before onViewCreated. Its
     * selectedPosition decides selectedItem and selectedDeviceName.
     */
    lateinit var adapter: DeviceListAdapter
    /**
     * True lists bonded Bluetooth devices, false lists USB serial ports. Set through create before
     * the view exists. It also decides baud spinner visibility and whether the USB receiver is
     * registered and later unregistered.
     */
    var bluetoothMode = true
    /**
     * Restored into the position box when the user disconnects in onConnectClick.
     */
    private var defaultInfoText =
        "Latitude:\nLongitude:\nElevation:\nFix Type:"

    /**
     * Rebuilt on every refreshState call.
     */
    lateinit var instrumentModelAdapter: ArrayAdapter<ConnectionType>

    /**
     * Registered only in USB mode. Attach and detach rebuild the device list; the permission
     * actions in the filter also reach onReceive but are ignored here.
     */
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action || UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                // Inside the object expression, this is the receiver itself, so the lock is on the
                // receiver rather than on the fragment.
                synchronized(this) {
                    reloadDevices()
                }
            }
        }
    }

    private fun showErrorToast(ex: Exception) {
        Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
    }

    /** Whether the connection shown is live (the service holds a connected receiver). */
    val isConnectedUi: Boolean
        get() = GnssConnectionService.isConnected

    /**
     * Called on the UI thread from onConnect. refreshState then disables the device and settings
     * controls for the live connection.
     */
    private fun onConnectedUi() {
        view?.findViewById<Button>(ViewIds.btnConnect)?.setText(R.string.disconnect)
        refreshState()
    }

    private fun onDisconnectedUi() {
        refreshState()
    }

    /**
     * For an Invalid fix only the fix type line is shown. Otherwise formatLatLng returns latitude
     * at index 0 and longitude at index 1, and the altitude goes through formatLengthPrecise.
     */
    private fun showPosition(point: GeoPoint) {
        var infoText = ""
        if (point.fixType == FixType.Invalid) {
            infoText += "Fix type: ${point.fixType.label}\n"
        } else {
            val data =
                UnitFormatter.formatLatLng(point.latitude, point.longitude, false)
            infoText += "Lat: ${data[0]}\n"
            infoText += "Lon: ${data[1]}\n"
            infoText += "Elev: ${UnitFormatter.formatLengthPrecise(point.altitude)}\n"
            infoText += "Fix type: ${point.fixType.label}"
        }
        view?.findViewById<TextView>(ViewIds.txtPositionInfo)?.text = infoText
    }

    private fun onCollapseClick(view: View) {
        sidebarListener?.onMinimize()
    }

    /**
     * The clicked view is btnMaximize itself, and View.findViewById matches a view's own id, so
     * btn is that same button, updated after the sidebar changes size.
     */
    private fun onMaximizeClick(view: View) {
        sidebarListener?.onMaximize()
        val btn = view.findViewById<ImageButton>(ViewIds.btnMaximize)
        updateMaximizeIcon(btn)
    }

    /**
     * Despite its name, this handles a device-list row click. It selects the row, looks up the
     * model stored for that device name in DeviceSettings, and moves the model spinner to the
     * matching getAll index. If no model matches, index stays 0. For example, a stored model that
     * is the third entry gives index 2.
     */
    private fun onModelSelected(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        rowId: Long
    ) {
        adapter.selectedPosition = position
        val model = DeviceSettings.findModel(adapter.selectedDeviceName)
        var index = 0
        for (x in GnssInstrumentModels.getAll()) {
            if (x.name == model)
                index = GnssInstrumentModels.getAll().indexOf(x)
        }
        this.view?.findViewById<Spinner>(ViewIds.spnInstrumentModel)?.setSelection(index)
    }

    private fun onRefreshClick(view: View) {
        reloadDevices()
    }

    /**
     * When the dialog reports a result, refreshState rebuilds the spinner so a newly added model
     * appears.
     */
    private fun onNewModelClick(view: View) {
        var modelDialog = InstrumentModelDialog()
        modelDialog.setResultListener(object : InstrumentModelDialog.OnResultListener {
            override fun onResult() {
                refreshState()
            }
        })
        modelDialog.show(parentFragmentManager, "")
    }

    /**
     * When connected, this hides the NTRIP menu item, stops the service through the application
     * context and resets the button and position text. Otherwise it connects by the current mode.
     */
    private fun onConnectClick(view: View) {
        if (GnssConnectionService.isConnected) {
            val nav = (activity as MapsActivity).findViewById<NavigationView>(ViewIds.navView)
            nav.menu.findItem(R.id.nav_gps_ntrip).isVisible = false
            requireActivity().application.stopService(
                Intent(
                    context,
                    GnssConnectionService::class.java
                )
            )
            this.view?.findViewById<Button>(ViewIds.btnConnect)?.setText(R.string.connect)
            this.view?.findViewById<TextView>(ViewIds.txtPositionInfo)?.text = defaultInfoText
        } else {
            if (bluetoothMode)
                connectBluetooth()
            else connectUsb()
        }
    }

    /**
     * Editing goes through the same dialog as adding, preloaded with the spinner's model. Default
     * models are refused before the dialog opens.
     */
    private fun onEditModelClick(view: View) {
        val model = selectedModel
        // Cannot edit default model
        if (model.isDefault()) {
            Toast.makeText(context, "Cannot edit default model", Toast.LENGTH_SHORT).show()
            return
        }
        val modelDialog = InstrumentModelDialog()
        modelDialog.setModel(model)
        modelDialog.setResultListener(object : InstrumentModelDialog.OnResultListener {
            override fun onResult() {
                refreshState()
            }
        })
        modelDialog.show(parentFragmentManager, "")
    }

    /**
     * Only acts while connected. Text that does not parse as a Double, including the "null" string
     * produced when the field is missing, resets the field to "0" and sets the antenna height to
     * 0.0.
     */
    private fun onHeightSave(view: View) {
        if (GnssConnectionService.isConnected) {
            try {
                val et = this.view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)
                val height: Double = et?.text.toString().toDouble()
                GnssConnectionService.gnssReceiver?.setAntennaHeight(height)
                Toast.makeText(
                    context,
                    "Instrument height updated",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (ignored: Exception) {
                this.view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)
                    ?.setText("0")
                GnssConnectionService.gnssReceiver?.setAntennaHeight(0.0)
            }
        }
    }

    /**
     * The spinner position indexes GnssInstrumentModels.getAll() directly. This stays valid
     * because refreshState always fills the spinner from getAll in the same order. It needs the
     * view to exist, since pos is force-unwrapped.
     */
    val selectedModel: ConnectionType
        get() {
            var pos = view?.findViewById<Spinner>(ViewIds.spnInstrumentModel)?.selectedItemPosition
            return GnssInstrumentModels.getAll()[pos!!]
        }

    /**
     * Returns early when the fragment is detached, because listener callbacks can arrive after
     * that.
     */
    fun refreshState() {
        if (context == null) {
            return
        }
        val models = if (bluetoothMode) {
            GnssInstrumentModels.getAll()
        } else {
            GnssInstrumentModels.getAll().filter { !it.isBluetooth() }
        }

        // Built from the full getAll list, which keeps spinner positions equal to the indices that
        // selectedModel and the index loops below use.
        instrumentModelAdapter = ArrayAdapter(
            requireContext(),
            androidx.appcompat.R.layout.support_simple_spinner_dropdown_item,
            GnssInstrumentModels.getAll()
        )
        view?.findViewById<Spinner>(ViewIds.spnInstrumentModel)?.adapter = instrumentModelAdapter
        // Restores the raw-record checkbox from the RecordGpsRaw value saved by the connect
        // methods.
        requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw)
            .isChecked =
            AppUtils.getDefaultPreferences().getBoolean("RecordGpsRaw", false)

        // While connected, the spinner shows the receiver's model (the last name match wins), the
        // list highlights the connected device, and the settings controls are locked.
        if (GnssConnectionService.isConnected) {
            var index = 0
            for (x in GnssInstrumentModels.getAll()) {
                val connectionName = x.name
                val receiverName = GnssConnectionService.gnssReceiver?.model?.name
                if (connectionName == receiverName) {
                    index = GnssInstrumentModels.getAll().indexOf(x)
                }
            }
            // Display current connection details
            val connection =
                GnssConnectionService.gnssReceiver
                    ?.connection
            // A Bluetooth row is found by device name with interface 0, the same pair the
            // disconnected branch uses for LastBtGps.
            if (bluetoothMode && connection is BluetoothDeviceBase) {
                adapter.selectedPosition = adapter.findPosition(connection.device.name ?: "", 0)
            } else if (connection is SerialDriver) {
                // Otherwise a USB connection's list row is matched by product name plus interface
                // index, because one CDC device can appear as several rows. A Bluetooth connection
                // seen from the USB screen selects no row.
                adapter.selectedPosition =
                    adapter.findPosition(
                        connection.name,
                        connection.port.interfaceIndex
                    )
            }
            // Index stays 0, the first model, if the receiver's model name matches none in getAll.
            view?.findViewById<Spinner>(ViewIds.spnInstrumentModel)?.setSelection(index)

            requireView().findViewById<Button>(ViewIds.btnConnect)
                .setText(R.string.disconnect)
            // Disables the list, model, baud rate and raw-record controls so settings cannot
            // change during a live connection. The else branch re-enables them.
            requireView().findViewById<ListView>(ViewIds.lstDevices).isEnabled = false
            requireView().findViewById<Spinner>(ViewIds.spnInstrumentModel).isEnabled = false
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate).isEnabled = false
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isEnabled =
                false
        } else {
            // When not connected, the last used device is restored from preferences. Bluetooth
            // always uses interface 0, while USB also restores the saved interface index, so a CDC
            // port returns to the same row.
            view?.findViewById<TextView>(ViewIds.txtPositionInfo)?.text = ""
            val name = if (bluetoothMode) {
                AppUtils.getDefaultPreferences()
                    .getString("LastBtGps", "")
            } else {
                AppUtils.getDefaultPreferences()
                    .getString("LastUsbGps", "")
            }
            val iface =
                if (bluetoothMode) {
                    0
                } else {
                    AppUtils.getDefaultPreferences()
                        .getInt("LastUsbGpsInterface", 0)
                }
            // A blank or missing saved name skips the search, leaving the new adapter's own
            // default selection.
            if (!name.isNullOrBlank()) {
                adapter.selectedPosition = adapter.findPosition(name, iface)
            }
            var index = 0
            // Any exception from the selection or model lookup is swallowed, leaving index at 0,
            // the first model.
            try {
                for (x in GnssInstrumentModels.getAll()) {
                    if (x.name == DeviceSettings.findModel(adapter.selectedDeviceName))
                        index = GnssInstrumentModels.getAll().indexOf(x)
                }
            } catch (ex: Exception) {
            }
            view?.findViewById<Spinner>(ViewIds.spnInstrumentModel)?.setSelection(index)
            requireView().findViewById<Button>(ViewIds.btnConnect)
                .setText(R.string.connect)
            requireView().findViewById<ListView>(ViewIds.lstDevices).isEnabled = true
            requireView().findViewById<Spinner>(ViewIds.spnInstrumentModel).isEnabled = true
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate).isEnabled = true
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw).isEnabled =
                true
        }
    }

    /**
     * A fresh adapter drops the previous selection. refreshState then reselects a row from the
     * live connection or the saved preferences.
     */
    fun reloadDevices() {
        if (bluetoothMode) {
            adapter = DeviceListAdapter(requireContext(), getBondedBluetoothDevices())
        } else {
            adapter = DeviceListAdapter(requireContext(), getUsbPorts())
        }
        view?.findViewById<ListView>(ViewIds.lstDevices)?.adapter = adapter
        refreshState()
    }

    /**
     * Steps run in order: save the raw flag, require a selected device, remember its name, apply
     * the SSAGE name check, store the model for the device, read the height, choose the raw log
     * name, and start the service.
     */
    fun connectBluetooth() {
        val recordGpsRaw =
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw)
        AppUtils.getDefaultPreferences().edit()
            .putBoolean("RecordGpsRaw", recordGpsRaw.isChecked).apply();

        // A null selectedItem means no row is selected, and the method stops with a toast.
        val device = adapter.selectedItem as BluetoothDevice?
        if (device == null) {
            Toast.makeText(context, R.string.no_device_selected, Toast.LENGTH_SHORT).show()
            return
        }
        val model = selectedModel
        val modelName = model.name
        // A device without a known name is listed, and connects, under an empty name.
        val name = device.name ?: ""
        // LastBtGps is saved before the SSAGE check, so a rejected device is still remembered as
        // the last one.
        AppUtils.getDefaultPreferences().edit()
            .putString("LastBtGps", name)
            .apply()
        // The SSAGE model is only allowed with a device whose name starts with "SSAGE". Any other
        // name stops the connect with a toast.
        if (modelName == "SSAGE") {
            if (!name.startsWith("SSAGE")) {
                Toast.makeText(
                    requireActivity(),
                    "Incompatible Receiver!",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        // Stores the chosen model against the device name, so onModelSelected and refreshState can
        // preselect it next time.
        DeviceSettings.putModel(adapter.selectedDeviceName, modelName)
        // If parsing fails, the field is reset to "0" and height stays 0.0. A zero height only
        // triggers a warning toast; the connection still goes ahead.
        var height: Double = 0.0
        try {
            height = view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)?.text.toString()
                .toDouble()
        } catch (ex: Exception) {
            view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)
                ?.setText("0")
            ex.printStackTrace()
        }
        if (height == 0.0)
            Toast.makeText(
                requireContext(),
                "Instrument height is zero!",
                Toast.LENGTH_SHORT
            ).show()
        // The offset is set on NmeaParser itself, before the service starts, so it applies to all
        // later parsing.
        NmeaParser.antennaOffset = height

        // Gives a timestamp of year, month, day, hour, minute and second joined by underscores,
        // used as the raw log file name.
        val format = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val formatedTime = format.format(System.currentTimeMillis())
        // ext stays empty when raw recording is off. Otherwise it is the full file name: the
        // timestamp plus .ubx for the listed u-blox-family models, .sbf for Septentrio and Pentax,
        // and .log for any other model.
        var ext = ""
        if (recordGpsRaw.isChecked) {
            when (modelName) {
                "SW Maps GNSS",
                "u-blox RTK",
                "u-blox RTK (Bluetooth LE)",
                "u-blox",
                "SSAGE",
                "SparkFun RTK Surveyor" ->
                    ext = "$formatedTime.ubx"

                "Septentrio",
                "Pentax G3100-R1/R2" -> ext = "$formatedTime.sbf"

                else -> ext = "$formatedTime.log"
            }
        }
        val connection: BluetoothDeviceBase

        // Models that report isBluetooth() get a BluetoothNtripClient. All others get a plain
        // BluetoothConnection over the same device.
        if (model.isBluetooth()) {
            connection = BluetoothNtripClient(device)
        } else {
            connection = BluetoothConnection(device)
        }

        // The connection parameters are handed to GnssConnectionService.start before the service
        // is launched. From Android 8.0 (API 26) onward it is launched as a foreground service.
        GnssConnectionService.start(model, connection, height, ext)
        val intent = Intent(context, GnssConnectionService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().startForegroundService(intent)
        else
            requireContext().startService(intent)
    }

    /**
     * The baud rate comes from the spinner's text. It is saved as BaudRate, which onViewCreated
     * restores into the spinner.
     */
    fun connectUsb() {
        val baud = requireView().findViewById<Spinner>(ViewIds.spnBaudRate)
            .selectedItem.toString().toInt()
        val recordGpsRaw =
            requireView().findViewById<CheckBox>(ViewIds.chkRecordRaw)
        AppUtils.getDefaultPreferences().edit()
            .putBoolean("RecordGpsRaw", recordGpsRaw.isChecked).apply();
        AppUtils.getDefaultPreferences().edit()
            .putInt("BaudRate", baud).apply();

        val device = adapter.selectedItem as UsbDeviceInterface?

        if (device == null) {
            Toast.makeText(context, R.string.no_device_selected, Toast.LENGTH_SHORT).show()
            return
        }
        val model = selectedModel.name
        // productName and interfaceIndex are saved so refreshState can reselect the same row. The
        // index is -1 for chip-based adapters and the interface number for CDC rows.
        val name = device.productName
        AppUtils.getDefaultPreferences().edit()
            .putString("LastUsbGps", name)
            .apply()
        AppUtils.getDefaultPreferences().edit()
            .putInt("LastUsbGpsInterface", device.interfaceIndex)
            .apply()
        // Same SSAGE name check as the Bluetooth path, applied to the USB product name.
        if (model == "SSAGE") {
            if (!name.startsWith("SSAGE")) {
                Toast.makeText(
                    requireActivity(),
                    "Incompatible Receiver!",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        // Stores the chosen model against the device name, as in the Bluetooth path.
        DeviceSettings.putModel(adapter.selectedDeviceName, selectedModel.name)
        var height = 0.0
        try {
            height = view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)?.text.toString()
                .toDouble()
        } catch (ex: Exception) {
            view?.findViewById<EditText>(ViewIds.txtInstrumentHeight)
                ?.setText("0")
            ex.printStackTrace()
        }
        if (height == 0.0)
            Toast.makeText(
                requireContext(),
                "Instrument height is zero!",
                Toast.LENGTH_SHORT
            ).show()
        NmeaParser.antennaOffset = height
        val format = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val formatedTime = format.format(System.currentTimeMillis())
        var ext = ""
        if (recordGpsRaw.isChecked) {
            when (model) {
                "SW Maps GNSS",
                "u-blox RTK",
                "u-blox RTK (Bluetooth LE)",
                "u-blox",
                "SSAGE",
                "SparkFun RTK Surveyor" ->
                    ext = formatedTime + ".ubx"

                "Septentrio",
                "Pentax G3100-R1/R2" -> ext = formatedTime + ".sbf"

                else -> ext = formatedTime + ".log"
            }
        }
        // The serial driver gets the selected port and baud rate. The rest matches the Bluetooth
        // path: the same height and file-name rules and the same service start.
        val connection = SerialDriver(device, baud)
        GnssConnectionService.start(selectedModel, connection, height, ext)
        val intent = Intent(context, GnssConnectionService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().startForegroundService(intent)
        else
            requireContext().startService(intent)
    }

    companion object Factory {
        /**
         * Skips devices whose type is 0, which is BluetoothDevice.DEVICE_TYPE_UNKNOWN.
         */
        fun getBondedBluetoothDevices(): ArrayList<BluetoothDevice> {
            val allDevices =
                BluetoothAdapter.getDefaultAdapter().bondedDevices
            return ArrayList(allDevices.filter { it.type != 0 })
        }

        /**
         * Each attached device is checked against the FTDI, CP210x, PL2303 and CH34x ID tables in
         * that order. The first match adds one entry with interface -1. Otherwise a CDC device
         * adds one entry per interface of class 0x0A (CDC data) or 0xFF (vendor specific). For
         * example, a CDC device with a class 0x02 interface 0 and a class 0x0A interface 1 yields
         * one entry, with index 1. Devices matching none of these are left out.
         */
        fun getUsbPorts(): ArrayList<UsbDeviceInterface> {
            val manager = App.AppContext
                .getSystemService(Context.USB_SERVICE) as UsbManager
            val devices = manager.deviceList.values.toList()
            val result: ArrayList<UsbDeviceInterface> = ArrayList()
            for (item in devices) {
                val vid = item.vendorId
                val pid = item.productId
                if (FTDISioIds.isDeviceSupported(item)) {
                    result.add(UsbDeviceInterface(item, -1))
                    continue
                }
                if (CP210xIds.isDeviceSupported(vid, pid)) {
                    result.add(UsbDeviceInterface(item, -1))
                    continue
                }
                if (PL2303Ids.isDeviceSupported(vid, pid)) {
                    result.add(UsbDeviceInterface(item, -1))
                    continue
                }
                if (CH34xIds.isDeviceSupported(vid, pid)) {
                    result.add(UsbDeviceInterface(item, -1))
                    continue
                }
                if (UsbSerialDevice.isCdcDevice(item)) {
                    for (x in 0..<item.interfaceCount) {
                        val iface = item.getInterface(x)
                        if (iface.interfaceClass == 0x0A || iface.interfaceClass == 0xFF) {
                            result.add(UsbDeviceInterface(item, x))
                        }
                    }
                }
            }
            return result
        }

        /**
         * Must be used before the view is created, because onViewCreated and every later method
         * read bluetoothMode.
         */
        fun create(
            bluetooth: Boolean
        ): GnssConnectionFragment = GnssConnectionFragment().apply {
            bluetoothMode = bluetooth
        }
    }

    /**
     * Points are ignored unless NmeaParser.source is External. Others are posted to the UI thread,
     * and dropped if the fragment has no activity.
     */
    override fun onPointChanged(point: GeoPoint) {
        if (NmeaParser.source != AntennaType.External)
            return
        (activity)?.runOnUiThread {
            showPosition(point)
        }
    }

    /**
     * Raw data, file and reset events need no UI here, so these callbacks do nothing.
     */
    override fun onData(data: ByteArray) {}

    override fun onFileReceived(fileName: String, size: Long) {
    }

    /**
     * Connection events may arrive off the UI thread, so each is posted through the activity
     * before touching views.
     */
    override fun onConnect() {
        (activity)?.runOnUiThread {
            onConnectedUi()
        }
    }

    override fun onReset() {
    }

    override fun onDisconnect() {
        (activity)?.runOnUiThread {
            onDisconnectedUi()
        }
    }

    override fun onError(ex: Exception) {
        (activity)?.runOnUiThread {
            showErrorToast(ex)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gnss_connection, container, false)
    }

    /**
     * The USB receiver is unregistered only in USB mode, matching where it was registered. A
     * failure is printed rather than thrown. Both listeners are removed so callbacks stop reaching
     * a destroyed view.
     */
    override fun onDestroyView() {
        if (!bluetoothMode) {
            try {
                requireContext().unregisterReceiver(usbReceiver)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        GnssConnectionService.removeListener(this)
        NmeaParser.removeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loaded first because onModelSelected and refreshState look up stored models through
        // DeviceSettings.
        DeviceSettings.load()
        val imageButton =
            requireView().findViewById<ImageButton>(ViewIds.btnMinimize)
        imageButton.setOnClickListener { onCollapseClick(it) }

        requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
            .setOnClickListener { onMaximizeClick(it) }

        updateMaximizeIcon(requireView().findViewById<ImageButton>(ViewIds.btnMaximize))

        // The baud rate only applies to USB serial ports, so its spinner and label are hidden in
        // Bluetooth mode.
        requireView().findViewById<Spinner>(ViewIds.spnBaudRate).visibility =
            (if (bluetoothMode) View.GONE else View.VISIBLE)
        requireView().findViewById<TextView>(ViewIds.lblBaudRate).visibility =
            (if (bluetoothMode) View.GONE else View.VISIBLE)
        if (bluetoothMode) {
            val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // Asks the activity to request Bluetooth enabling. The list is still built right away
            // from the current bonded devices.
            if (!bluetoothAdapter.isEnabled)
                (activity as MapsActivity).requestBluetoothEnable()
            adapter = DeviceListAdapter(requireContext(), getBondedBluetoothDevices())
        } else {
            adapter = DeviceListAdapter(requireContext(), getUsbPorts())
            // Defaults to 115200. The saved value is matched as text against the baud_rate array
            // entries.
            val lastBaudRate = AppUtils.getDefaultPreferences().getInt("BaudRate", 115200)
            requireView().findViewById<Spinner>(ViewIds.spnBaudRate)
                .setSelection(
                    resources.getStringArray(R.array.baud_rate)
                        .indexOf(lastBaudRate.toString())
                )
            // listen for USB attach, detach and permission broadcasts
            val filter = IntentFilter("com.android.example.USB_PERMISSION").apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                addAction("permission");
                addAction("com.android.example.USB_PERMISSION");
            }
            // Registered through ContextCompat with RECEIVER_EXPORTED so the device attach and
            // detach broadcasts are received.
            ContextCompat.registerReceiver(requireContext(), usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
        // Row clicks go to onModelSelected, which ties the device selection to its stored model.
        view.findViewById<ListView>(ViewIds.lstDevices)?.adapter = adapter
        requireView().findViewById<ListView>(ViewIds.lstDevices)
            ?.setOnItemClickListener { parent, view, position, rowId ->
                onModelSelected(parent, view, position, rowId)
            }
        requireView().findViewById<ImageButton>(ViewIds.btnRefresh)
            .setOnClickListener { onRefreshClick(it) }

        requireView().findViewById<ImageButton>(ViewIds.btnAddModel)
            .setOnClickListener { onNewModelClick(it) }

        // Runs after the adapter is attached, because refreshState selects rows in it. Listeners
        // are registered right after.
        refreshState()
        GnssConnectionService.addListener(this)
        NmeaParser.addListener(this)
        requireView().findViewById<Button>(ViewIds.btnConnect)
            .setOnClickListener { onConnectClick(it) }
        requireView().findViewById<ImageButton>(ViewIds.btnEditModel)
            .setOnClickListener { onEditModelClick(it) }

        requireView().findViewById<ImageButton>(ViewIds.btnSaveHeight)
            .setOnClickListener { onHeightSave(it) }
        // Shows the running receiver's antenna height when a receiver exists, and "0" otherwise.
        if (GnssConnectionService.gnssReceiver != null)
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)
                ?.setText("${GnssConnectionService.gnssReceiver!!.height}")
        else
            requireView().findViewById<EditText>(ViewIds.txtInstrumentHeight)
                ?.setText("0")
    }
}
