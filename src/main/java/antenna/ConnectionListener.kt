/*
 * Every callback has an empty default body, so an implementer overrides only the events it needs.
 */
package antenna

/**
 * Events of a [DataConnection]. The names differ from [NtripListener]'s, because
 * GnssConnectionService implements both.
 */
interface ConnectionListener {
    fun onConnect() {}
    fun onDisconnect() {}
    fun onError(ex: Exception) {}
    fun onData(data: ByteArray) {}
}
