/*
 * Backs a device picker list whose untyped entries may be a BluetoothDevice or a
 * UsbDeviceInterface; entries of any other type show empty text. getView fills each row through
 * getDeviceName and getInterfaceLabel, then highlights the row at selectedPosition. Setting
 * selectedPosition redraws the list, and selectedItem and selectedDeviceName read the entry at
 * that same position.
 */
package app.layers

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import antenna.UsbDeviceInterface
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R

class DeviceListAdapter(private val context: Context, private val devices: MutableList<*>) :
    BaseAdapter() {
    /**
     * Starts at 0 even when the list is empty; the setter calls notifyDataSetChanged so the old
     * and the new row both repaint their background.
     */
    var selectedPosition = 0
        set(i) {
            field = i
            notifyDataSetChanged()
        }

    /**
     * Only USB entries carry an interface number, so interfaceIndex 1 gives "Interface: 1";
     * Bluetooth and other entries get an empty label.
     */
    fun getInterfaceLabel(i: Int): String {
        val d = devices[i]
        if (d is UsbDeviceInterface) {
            return "Interface: ${d.interfaceIndex}"
        }
        return ""
    }

    fun getDeviceName(i: Int): String {
        val d = devices[i]
        if (d is BluetoothDevice) {
            return d.name ?: ""
        }
        if (d is UsbDeviceInterface) {
            // productName exists only from API 21. Older versions, and a device that reports no
            // product name, show the system device name instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d.device.productName ?: d.device.deviceName
            } else {
                d.device.deviceName
            }
        }
        return ""
    }

    /**
     * Compares against the name as shown by getDeviceName. A non-USB entry matches on name alone,
     * while a USB entry must also have the same interfaceIndex, so two interfaces of one USB
     * device stay apart. When nothing matches it returns 0, which looks the same as a match on the
     * first row.
     */
    fun findPosition(deviceName: String, interfaceIndex: Int): Int {
        val n = devices.size
        for (x in 0..<n) {
            if (getDeviceName(x) == deviceName) {
                if (devices[x] !is UsbDeviceInterface) {
                    return x
                } else if ((devices[x] as UsbDeviceInterface).interfaceIndex == interfaceIndex) {
                    return x
                }
            }
        }
        return 0
    }


    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var vi = view
        // A recycled row is reused, and a new row is inflated only when none is passed in.
        if (vi == null) vi = View.inflate(context, R.layout.row_item_device, null)
        val tvDevice = vi.findViewById<TextView>(ViewIds.txtDeviceName)
        val tvInterface = vi.findViewById<TextView>(ViewIds.txtInterface)

        tvDevice.text = getDeviceName(i)
        tvInterface.text = getInterfaceLabel(i)

        // Both branches set the background, because a recycled row may still carry the highlight
        // from another position.
        if (i == selectedPosition) {
            vi.findViewById<ConstraintLayout>(ViewIds.deviceContainer).setBackgroundColor(ContextCompat.getColor(context, R.color.fragment_bg_selected))
        } else {
            vi.findViewById<ConstraintLayout>(ViewIds.deviceContainer).setBackgroundColor(Color.TRANSPARENT)
        }

        return vi
    }

    override fun getCount(): Int {
        return devices.size
    }

    override fun getItem(i: Int): Any? {
        return devices[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Returns null instead of throwing when selectedPosition is past the end, for example position
     * 0 on an empty list.
     */
    val selectedItem: Any?
        get() = try {
            devices[selectedPosition]
        } catch (e: IndexOutOfBoundsException) {
            null
        }

    val selectedDeviceName: String
        get() = getDeviceName(selectedPosition)

}
