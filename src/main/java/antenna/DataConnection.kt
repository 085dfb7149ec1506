/*
 * Abstracts one receiver link: connect is the only member declared to throw IOException, and
 * incoming data and state changes arrive through listener, which may be null.
 */
package antenna

import java.io.IOException

/**
 * One link to a GNSS receiver (Bluetooth or USB). Events go to [listener].
 */
interface DataConnection {
    val name: String
    var listener: ConnectionListener?

    @Throws(IOException::class)
    fun connect()

    fun disconnect()

    fun write(data: ByteArray)

    fun sendLine(msg: String)
}
