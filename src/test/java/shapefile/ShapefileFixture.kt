package shapefile

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ShapefileFixture {
    /** A polyline .shp with the given lines (lon/lat pairs) and a .dbf with one text field. */
    fun writeShapefile(base: File, lines: List<List<DoubleArray>>, names: List<String>) {
        base.parentFile!!.mkdirs()
        val records = lines.map { line ->
            val b = ByteBuffer.allocate(44 + 4 + line.size * 16).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(3)
            repeat(4) { b.putDouble(0.0) }
            b.putInt(1).putInt(line.size).putInt(0)
            line.forEach { b.putDouble(it[0]).putDouble(it[1]) }
            b.array()
        }
        val shp = ByteBuffer.allocate(100 + records.sumOf { it.size + 8 })
        shp.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24)
        shp.putInt(shp.capacity() / 2)
        shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(3)
        shp.position(100)
        records.forEachIndexed { i, r ->
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(r.size / 2)
            shp.put(r)
        }
        File("$base.shp").writeBytes(shp.array())

        val dbf = ByteBuffer.allocate(32 + 32 + 1 + names.size * 11 + 1).order(ByteOrder.LITTLE_ENDIAN)
        dbf.put(3).put(byteArrayOf(124, 1, 1)).putInt(names.size).putShort(65).putShort(11)
        dbf.position(32)
        dbf.put("NAME".toByteArray()).position(32 + 11)
        dbf.put('C'.code.toByte()).position(32 + 16)
        dbf.put(10).position(64)
        dbf.put(0x0D)
        names.forEach { dbf.put(' '.code.toByte()).put(it.padEnd(10).toByteArray()) }
        dbf.put(0x1A)
        File("$base.dbf").writeBytes(dbf.array())
    }
}
