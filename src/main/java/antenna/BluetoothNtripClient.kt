/*
 * Adapts a serial Bluetooth link to the shared connection interface. Outgoing bytes and lines go
 * straight to the serial client. The client's callbacks for connect, incoming data, read errors
 * and connect errors are forwarded to whichever listener is attached. connect must run before
 * writes reach the device, and calling it again first tears down any link that is still open.
 */
package antenna

import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.IOException
import serial.SerialCallback
import serial.SerialClient
import np.com.softwel.nwash_wq.App

@RequiresApi(Build.VERSION_CODES.KITKAT)
class BluetoothNtripClient(dev: BluetoothDevice) : BluetoothDeviceBase(dev),SerialCallback{
    private var connection:SerialClient=SerialClient(App.AppContext,dev)
    override var listener:ConnectionListener?=null
    private var connected=false

    // closes if opened
    override fun disconnect() {
        if(connection.isOpen()){
            connection.disconnect()
            listener?.onDisconnect()
        }
    }

    override fun sendLine(msg: String) {
        // Appends CR LF, so each message goes out as one terminated line.
        connection.write((msg+"\r\n").toByteArray())
    }

    // connects to the remote host
    @Throws(IOException::class)
    override fun connect() {
        try {
            if(connection.isOpen()) connection.disconnect()
            connection.connect(this)
        }catch(ex:IOException){
            // The listener hears about the failure before it is rethrown, so both the listener and
            // the caller receive it.
            listener?.onError(ex)
            throw ex
        }
    }

    //write the given byte array
    override fun write(data: ByteArray) {
        connection.write(data)
    }

    override fun onConnected() {
        connected=true
        listener?.onConnect()
    }

    override fun onData(data: ByteArray?) {
        // Null data or null errors are dropped instead of being forwarded.
        data?.apply { listener?.onData(this) }
    }

    override fun onReadError(e: Exception?) {
        e?.run { listener?.onError(this) }
    }

    override fun onConnectError(e: Exception?) {
        e?.run { listener?.onError(this) }
    }
}
