/*
 * Opens an RFCOMM socket to one Bluetooth device on a worker thread, then reads from it on that
 * same thread until the stream ends or fails, reporting each step through the SerialCallback.
 * connect returns at once, and success or failure arrives later through onConnected or
 * onConnectError and onError. disconnect sets closing before it closes the socket, so the read
 * failure that follows is not reported as a lost link. write uses the output stream that the
 * worker stores once it is connected.
 */
package serial

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * A Bluetooth SPP (RFCOMM serial port) client. connect opens the socket on a worker thread, which
 * then reads the device's bytes into [SerialCallback.onData] until the link closes.
 */
class SerialClient(private val context: Context, private var callback: SerialCallback?) {
    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    /**
     * Written by disconnect on the caller's thread and read by the reader thread, so the flag must
     * be visible across threads.
     */
    @Volatile
    private var closing = false

    /**
     * The callback stays null until connect(callback) supplies one, so events before that call
     * reach no one.
     */
    constructor(context: Context, device: BluetoothDevice) : this(context, null as SerialCallback?) {
        this.device = device
    }

    /** Checks for a Bluetooth adapter; without one the callback is told so. */
    fun start() {
        if (BluetoothAdapter.getDefaultAdapter() == null) callback?.showUnsupported()
    }

    /**
     * This is false while a connection is still opening, because socket is set only after connect
     * succeeds.
     */
    fun isOpen(): Boolean = socket?.isConnected == true && !closing

    /** Connects to the device given at construction, reporting to [callback]. */
    @Throws(IOException::class)
    fun connect(callback: SerialCallback) {
        this.callback = callback
        connect(device ?: throw IOException("No device"))
    }

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    fun connect(device: BluetoothDevice) {
        this.device = device
        // Cleared so that a link lost on this new connection is reported, even after an earlier
        // disconnect.
        closing = false
        callback?.onStatus("Connecting to ${device.address}")
        // The blocking socket connect runs here, off the caller's thread, and its failures go to
        // the callback instead of being thrown.
        Thread {
            val s: BluetoothSocket
            val input: InputStream
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                s.connect()
                input = s.inputStream
                output = s.outputStream
                socket = s
            } catch (ex: Exception) {
                callback?.onConnectError(ex)
                callback?.onError()
                return@Thread
            }
            callback?.onConnected()
            callback?.onDeviceFound(device.name, device.address)
            // Blocks this worker thread until the stream ends or a read fails.
            readLoop(s, input)
        }.start()
    }

    private fun readLoop(s: BluetoothSocket, input: InputStream) {
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val len = input.read(buffer)
                if (len < 0) break
                // The buffer is reused by the next read, so each chunk is copied to exactly len
                // bytes: a read of 12 bytes gives a 12-byte array.
                if (len > 0) callback?.onData(buffer.copyOf(len))
            }
            // An end of stream without a local disconnect counts as a lost link.
            if (!closing) callback?.onLost()
        } catch (ex: IOException) {
            // disconnect closes the socket under a blocked read, which throws here, and closing
            // keeps that from being reported.
            if (!closing) {
                callback?.onReadError(ex)
                callback?.onLost()
            }
        } finally {
            try {
                s.close()
            } catch (_: IOException) {
            }
        }
    }

    fun disconnect() {
        // Set before the close so that the reader thread sees it when its read fails.
        closing = true
        try {
            socket?.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        socket = null
        output = null
    }

    /**
     * Does nothing before a connection exists; a failed write is only printed and is never passed
     * to the caller.
     */
    fun write(data: ByteArray) {
        try {
            output?.write(data)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    fun writeBytes(data: ByteArray) = write(data)

    fun writeText(msg: String) = write(msg.toByteArray())

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
