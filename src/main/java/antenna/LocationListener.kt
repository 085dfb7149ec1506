package antenna

/**
 * Receives what NmeaParser dispatches.
 */
interface LocationListener {
    /** A new position (each GGA of an external receiver, each internal GPS fix). */
    fun onPointChanged(point: GeoPoint)

    /** The end of a GSV series: the satellite table was updated. */
    fun onReset()

    /** A REC sentence: the receiver's recording mode and interval. */
    fun onFileReceived(mode: String, interval: Long)
}
