/*
 * Pairs a USB device with an interface index, named by its product name or, before API 21 or when
 * absent, its device name.
 */
package antenna

import android.hardware.usb.UsbDevice
import android.os.Build

data class UsbDeviceInterface(val device: UsbDevice, val interfaceIndex: Int) {
    val productName : String
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return device.deviceName;
            return device.productName ?: device.deviceName;
        };
}
