/*
 * Adapts a UsbSerialPort to the DataConnection interface for one USB device, forwarding the port's
 * connect, disconnect and data callbacks to whatever listener is set when they fire.
 */
package antenna

import np.com.softwel.nwash_wq.App

class SerialDriver(private val dev: UsbDeviceInterface, baudRate: Int) : DataConnection {
    val port: UsbSerialPort = UsbSerialPort(App.AppContext, baudRate)

    override var listener: ConnectionListener? = null
    override val name: String = dev.productName

    init {
        port.onConnect = { listener?.onConnect() }
        port.onDisconnect = { listener?.onDisconnect() }
        port.onData = { data -> listener?.onData(data) }
    }

    override fun sendLine(msg: String) {
        port.writeText(msg + "\n")
    }

    /**
     * Only starts the permission request; onConnect arrives later, once the permission broadcast
     * grants access.
     */
    override fun connect() {
        try {
            port.connect(dev)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            listener?.onError(ex)
        }
    }

    override fun write(data: ByteArray) {
        port.writeBytes(data)
    }

    override fun disconnect() {
        port.disconnect()
    }
}
