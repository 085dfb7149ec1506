/*
 * Wraps one collected RTCM frame and reads its 12-bit type from bytes 3 and 4, e.g. 0x3E 0xF0
 * gives 1007.
 */
package antenna

class RtcmMessage(msg: ArrayList<Byte>) {
    val bytes = msg
    val messageType = (msg[3].toInt().and(0xFF) shl 4) or (msg[4].toInt().and(0xFF) ushr 4)

}
