package antenna

import android.bluetooth.BluetoothDevice
import android.widget.Toast
import java.io.IOException
import serial.SerialCallback
import serial.SerialClient
import np.com.softwel.nwash_wq.App

/**
 * Passes SerialClient events on to the ConnectionListener set through setCallback.
 */
class BluetoothConnection(dev: BluetoothDevice) : BluetoothDeviceBase(dev), SerialCallback {
    private var serialClient : SerialClient? = null
    private var callback: ConnectionListener? = null

    override fun onClosed() {
        serialClient?.disconnect()
        callback?.onDisconnected()
    }

    override fun sendText(msg: String) {
        serialClient?.writeText(msg)
    }

    @Throws(IOException::class)
    override fun connect() {
        try {
            // A new SerialClient is made on every connect. An IOException is reported to the
            // callback, then rethrown.
            serialClient = SerialClient(App.Companion.getContext(),this)
            serialClient?.start()
            serialClient?.connect(this.device)
        } catch (e: IOException) {
            callback?.onConnectionError(e)
            throw(e)
        }
    }

    override fun sendBytes(data: ByteArray) {
        serialClient?.writeBytes(data)
    }

    override fun onStatus(message: String?) {

    }

    override fun onReady() {
        callback?.onDisconnected()
    }

    override fun onData(message: ByteArray?) {
        // Null payloads are dropped.
        if(message!=null){
            callback?.onDataReceived(message)
        }
    }

    override fun onError() {

    }

    /**
     * A found device is reported to the listener as connected.
     */
    override fun onDeviceFound(name: String?, address: String?) {
          callback?.onConnected()
    }

    override fun showUnsupported() {
        Toast.makeText(App.Companion.getContext(),"Bluetooth not supported!",Toast.LENGTH_SHORT).show()
    }

    override fun onLost() {
        callback?.onDisconnected()
    }

    /**
     * Events arriving before a callback is set are dropped.
     */
    override fun setCallback(dataConnection: ConnectionListener?) {
        this.callback = dataConnection;
    }

     fun getCallback():ConnectionListener?
     {
         return callback;
     }

}
