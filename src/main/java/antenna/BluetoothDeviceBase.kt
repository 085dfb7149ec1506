/*
 * Bases a data connection on a Bluetooth device, named by its device name or an empty string.
 */
package antenna

import android.bluetooth.BluetoothDevice

abstract class BluetoothDeviceBase(val device: BluetoothDevice) : DataConnection {

    override val name: String
        get() = device.name ?: ""

}
