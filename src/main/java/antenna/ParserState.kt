/*
 * Stages that RtcmAntennaManager's frame parser moves through, byte by byte.
 */
package antenna

enum class ParserState {
    Preamble,
    Length,
    Message,
    CRC
}
