package serial

/**
 * Events of a [SerialClient]. Each connection overrides the ones it needs.
 */
interface SerialCallback {
    /** A status text for the user. */
    fun onStatus(message: String?) {}

    /** The client is idle and ready for a new connection. */
    fun onReady() {}

    /** The socket to the device is open. */
    fun onConnected() {}

    /** The device was found and the socket to it is open. */
    fun onDeviceFound(name: String?, address: String?) {}

    /** Bytes read from the device. */
    fun onData(message: ByteArray?) {}

    /** Opening the socket failed. */
    fun onConnectError(e: Exception?) {}

    /** Reading failed while connected. */
    fun onReadError(e: Exception?) {}

    /** Opening the socket failed (after onConnectError). */
    fun onError() {}

    /** The link was lost without a local disconnect (after onReadError when reading failed). */
    fun onLost() {}

    /** The phone has no Bluetooth adapter. */
    fun showUnsupported() {}
}
