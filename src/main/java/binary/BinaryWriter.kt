/*
 * Serialises each value through a fresh ByteBuffer in the requested byte order and copies its
 * bytes onto the list: writeInt(out, 1, BIG_ENDIAN) appends 0, 0, 0, 1, and with LITTLE_ENDIAN it
 * appends 1, 0, 0, 0.
 */
package binary

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Appends 4-byte integers and 8-byte doubles to a byte list in the given byte order, as the
 * shapefile writers build their records.
 */
object BinaryWriter {

    fun writeInt(out: ArrayList<Byte>, value: Int, order: ByteOrder) {
        append(out, ByteBuffer.allocate(4).order(order).putInt(value).array())
    }

    fun writeDouble(out: ArrayList<Byte>, value: Double, order: ByteOrder) {
        append(out, ByteBuffer.allocate(8).order(order).putDouble(value).array())
    }

    private fun append(out: ArrayList<Byte>, bytes: ByteArray) {
        for (b in bytes) {
            out.add(b)
        }
    }
}
