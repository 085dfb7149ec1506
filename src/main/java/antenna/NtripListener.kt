/*
 * Receives NtripClient connection events, running byte totals and error messages.
 */
package antenna

interface NtripListener {
    fun onConnected()
    fun onClosed()
    fun onBytesReceived(bytes:Long)
    fun onError(msg:String)
}
