/*
 * Ties one connection to one instrument model and an antenna height. Calls go start (opens the
 * link, may throw), then activate once the link is up, then stop. The antenna height is written to
 * NmeaParser.antennaOffset, a single shared value, so whichever session last calls activate,
 * setAntennaHeight or update decides the offset applied to every parsed fix.
 */
package antenna

import java.io.IOException

/**
 * A receiver session: the connection, the instrument model and the antenna height. The model's
 * connect commands are sent once the link is up (activate), its disconnect commands on stop.
 */
class GnssSession(val connection: DataConnection, val model: ConnectionType, height: Double) {
    var height = height
        private set

    @Throws(IOException::class)
    fun start() {
        connection.connect()
    }

    fun activate() {
        NmeaParser.antennaOffset = height
        // Blank lines are skipped; the rest are sent in list order.
        model.ccList.filter { it.isNotBlank() }.forEach { connection.sendLine(it) }
    }

    fun stop() {
        try {
            // Errors sending the disconnect commands are printed and swallowed so that disconnect
            // on the next step still runs.
            model.dcList.filter { it.isNotBlank() }.forEach { connection.sendLine(it) }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        connection.disconnect()
    }

    fun setAntennaHeight(h: Double) {
        height = h
        NmeaParser.antennaOffset = h
    }

    /** Applies this session's antenna height to the parser again. */
    fun update() {
        NmeaParser.antennaOffset = height
    }

    /**
     * Each call makes a new handler bound to this session's connection.
     */
    fun commandHandler(): CommandHandler = CommandHandler()

    /** Sends receiver commands (e.g. REC_ON) as text lines. */
    inner class CommandHandler {
        fun sendCommand(command: String) {
            connection.sendLine(command)
        }
    }

    companion object {
        fun initialize() {
            GnssInstrumentModels.load()
        }
    }
}
