package antenna

import android.bluetooth.BluetoothDevice

abstract class BluetoothDeviceBase(val device: BluetoothDevice) : DataConnection {

    override fun getName(): String {
        return device.name
    }

}
