/*
 * Wraps a Bluetooth device as a connection that talks through a SerialClient and forwards the
 * client's events to a single ConnectionListener. connect builds and starts a fresh client before
 * connecting it, and writes and disconnect go through that client, so they do nothing before
 * connect. onDeviceFound reports onConnect, while onReady, onLost and disconnect report
 * onDisconnect, and onError arrives as an IOException.
 */
package antenna

import android.bluetooth.BluetoothDevice
import android.widget.Toast
import java.io.IOException
import serial.SerialCallback
import serial.SerialClient
import np.com.softwel.nwash_wq.App

class BluetoothConnection(dev: BluetoothDevice) : BluetoothDeviceBase(dev), SerialCallback {
    private var serialClient : SerialClient? = null
    private var callback: ConnectionListener? = null

    override fun disconnect() {
        serialClient?.disconnect()
        callback?.onDisconnect()
    }

    /**
     * Appends a CRLF terminator, so sendLine("A") writes "A\r\n".
     */
    override fun sendLine(msg: String) {
        serialClient?.writeText(msg + "\r\n")
    }

    @Throws(IOException::class)
    override fun connect() {
        try {
            serialClient = SerialClient(App.AppContext,this)
            serialClient?.start()
            serialClient?.connect(this.device)
        } catch (e: IOException) {
            // The listener hears about the failure, and the caller still receives the same
            // exception.
            callback?.onError(e)
            throw(e)
        }
    }

    override fun write(data: ByteArray) {
        serialClient?.writeBytes(data)
    }

    override fun onStatus(message: String?) {

    }

    override fun onReady() {
        callback?.onDisconnect()
    }

    override fun onData(message: ByteArray?) {
        if(message!=null){
            callback?.onData(message)
        }
    }

    override fun onError() {
        callback?.onError(IOException("Bluetooth connection failed"))
    }

    override fun onDeviceFound(name: String?, address: String?) {
          callback?.onConnect()
    }

    override fun showUnsupported() {
        Toast.makeText(App.AppContext,"Bluetooth not supported!",Toast.LENGTH_SHORT).show()
    }

    override fun onLost() {
        callback?.onDisconnect()
    }

    /**
     * Shares its backing field with setCallback and getCallback, so any of them replaces the one
     * listener.
     */
    override var listener: ConnectionListener?
        get() = callback
        set(value) { callback = value }

    fun setCallback(listener: ConnectionListener?) {
        this.callback = listener;
    }

     fun getCallback():ConnectionListener?
     {
         return callback;
     }

}
