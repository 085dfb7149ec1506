/*
 * Opens a USB device as an 8N1 serial port through the usbserial library and reports its state
 * through the onConnect, onDisconnect and onData callbacks. The constructor registers a broadcast
 * receiver, and connect records the device and asks the system for permission. The permission
 * broadcast then opens the connection, creates and configures the serial device and starts
 * reading, so incoming bytes reach onData. Writes do nothing until the device is open. disconnect
 * closes everything, unregisters the receiver and fires onDisconnect; because the receiver is
 * registered only in the constructor, a disconnected instance no longer hears permission or detach
 * broadcasts.
 */
package antenna

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.util.Log
import androidx.core.content.ContextCompat
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface

class UsbSerialPort(
    private val context: Context, private val baudRate: Int) {

    private var serialDevice: UsbSerialDevice? = null

    private var currentDevice: UsbDeviceInterface? = null
    var usbDevice: UsbDevice? = null

    var interfaceIndex: Int = 0

    val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    var connection: UsbDeviceConnection? = null

    var onData: (data: ByteArray) -> Unit = {}
    var onConnect: () -> Unit = {}
    var onDisconnect: () -> Unit = {}

    /**
     * Drops empty reads and reads that arrive after disconnect has cleared serialDevice.
     */
    private val readCallback = UsbSerialInterface.UsbReadCallback {
        if (serialDevice == null)
            return@UsbReadCallback

        if (it.isNotEmpty())
            onData(it)
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ACTION_USB_PERMISSION == action) {
                // Locks on this receiver object. If permission is granted but no serial device
                // results, the port is torn down the same way as on a denial.
                synchronized(this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connection = usbManager.openDevice(usbDevice)
                        openSerialDevice()
                        if (serialDevice != null) onConnect() else disconnect()
                    } else {
                        Log.d(ContentValues.TAG, "Permission denied for device $usbDevice")
                        disconnect()
                    }
                }
            }

            // check if device was disconnected
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                val device =
                    intent.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)!!
                // Only a detach of the device currently held disconnects; other devices are
                // ignored.
                if (device.deviceName == usbDevice?.deviceName) {
                    synchronized(this) { disconnect() }
                }
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)   // broadcast when a supported device is attached
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)   // broadcast when a supported device is detached
        filter.addAction("permission")
        filter.addAction(ACTION_USB_PERMISSION)

        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    fun disconnect() {
        serialDevice?.close()
        connection?.close()

        connection = null
        usbDevice = null
        serialDevice = null

        // On a second disconnect the receiver is already gone, so the exception is caught and
        // onDisconnect still fires.
        try {
            context.unregisterReceiver(receiver)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        onDisconnect()
    }

    fun connect(device: UsbDeviceInterface) {
        currentDevice = device
        usbDevice = device.device
        interfaceIndex = device.interfaceIndex;

        Log.e("USB", "Loading Device ${device.productName}, Interface ${device.interfaceIndex}")

        val deviceVendorId: Int = usbDevice!!.vendorId
        val deviceProductId: Int = usbDevice!!.productId

        // These vendor/product ids are skipped; every other device needs permission
        when (deviceProductId) {
            // Example: product 0x0002 with vendor 0x1D6B returns here without a permission
            // request, and no callback fires. The same product id from any other vendor falls
            // through to requestPermission.
            0x0001, 0x0002, 0x0003 -> when (deviceVendorId) {
                0x1D6B -> {
                    connection = null
                    usbDevice = null
                    return
                }
            }
        }

        requestPermission()
    }

    fun requestPermission() {
        // The intent is limited to this app's package and is mutable, so the system can add the
        // grant flag and device extras.
        val pi = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE)
        usbManager.requestPermission(usbDevice, pi)
    }

    fun openSerialDevice() {
        if (serialDevice != null) {
            // serial port already opened
            return
        }

        // Runs only after connect and a granted permission, which set the device and connection
        // used below. Changing the public interfaceIndex after connect stops the open here.
        if (interfaceIndex != currentDevice!!.interfaceIndex)
            return;

        // Returns null when no driver matches; open can still fail afterwards, and in either case
        // serialDevice ends up null.
        serialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice!!, connection!!, interfaceIndex)

        if (serialDevice != null) {
            if (serialDevice!!.open()) {
                serialDevice!!.setBaudRate(baudRate)
                serialDevice!!.setDataBits(UsbSerialInterface.DATA_BITS_8)
                serialDevice!!.setStopBits(UsbSerialInterface.STOP_BITS_1)
                serialDevice!!.setParity(UsbSerialInterface.PARITY_NONE)
                serialDevice!!.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                serialDevice!!.read(readCallback);
            }
            else {
                serialDevice = null
                Log.e("USB", "Serial port could not be opened, maybe an I/O error or it CDC driver was chosen it does not really fit")
            }
        }
        else {
            Log.e("USB", "No driver for given device, even generic CDC driver could not be loaded")
        }
    }

    fun writeText(msg: String) {
        serialDevice?.write(msg.toByteArray())
    }

    fun writeBytes(msg: ByteArray) {
        serialDevice?.write(msg)
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    }

}
