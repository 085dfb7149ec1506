/*
 * Reads a GTX geoid grid from the geoids folder and converts ellipsoid heights by subtracting an
 * interpolated undulation. The constructor reads the header (origin, steps, row and column counts)
 * as big-endian values through RandomAccessFile and keeps the file open for later seeks.
 * getUndulation finds the cell that holds the point, reads its four corner floats and interpolates
 * bilinearly. Points outside the grid, or failed reads, yield noDataValue. open returns null when
 * the file is missing or construction throws.
 */
package geoid

import app.storage.getGeoidsFolder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.floor

class GtxGeoid(private val fileName: String) : GeoidModel {
    private val noDataValue = -88.8888f
    private val file = RandomAccessFile(File(getGeoidsFolder(), fileName), "r")
    private val originLat: Double
    private val originLon: Double
    private val latStep: Double
    private val lonStep: Double
    private val rowCount: Int
    private val colCount: Int

    init {
        file.seek(0)
        originLat = file.readDouble()
        originLon = file.readDouble()
        latStep = file.readDouble()
        lonStep = file.readDouble()
        rowCount = file.readInt()
        colCount = file.readInt()
    }

    override val name: String
        get() = this.fileName

    override fun getOffset(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        val undulation = getUndulation(lat, lon)
        // Undulations within 1e-4 of the sentinel count as no data and give 0.0 rather than a
        // height.
        return if (abs(undulation - this.noDataValue) < 1.0E-4) {
            0.0
        } else {
            ellipsoidHt - getUndulation(
                lat,
                lon
            )
        }
    }

    fun getUndulation(lat: Double, lon: Double): Double {
        return try {
            val lonOffset = lon - this.originLon
            val latOffset = lat - this.originLat
            if (lonOffset >= 0.0 && latOffset >= 0.0 && lonOffset <= this.lonSpan && latOffset <= this.latSpan) {
                val lonIdx = floor(lonOffset / this.lonStep).toInt()
                val latIdx = floor(latOffset / this.latStep).toInt()
                // These are the row-major indices of the cell's corners, each read at byte 40 + 4
                // * index; with colCount 100, latIdx 2 and lonIdx 5 they are 205, 206, 305 and
                // 306, and the first is read at byte 860.
                val ndx = intArrayOf(
                    latIdx * this.colCount + lonIdx,
                    latIdx * this.colCount + lonIdx + 1,
                    (latIdx + 1) * this.colCount + lonIdx,
                    (latIdx + 1) * this.colCount + lonIdx + 1
                )
                val z = FloatArray(4)

                var bottom: Double;
                for (i in 0..3) {
                    // grid values follow a 40-byte header (four doubles and two ints)
                    bottom = (40 + ndx[i] * 4).toDouble()
                    this.file.seek(bottom.toLong())
                    z[i] = this.file.readFloat()
                }

                // bilinear interpolation between the four surrounding grid points
                val x = lonOffset - lonIdx.toDouble() * this.lonStep;
                val y = latOffset - latIdx.toDouble() * this.latStep;
                // bottom and top interpolate along latitude on the lonIdx and lonIdx+1 columns,
                // and the final step blends them along longitude by x.
                bottom =
                    z[0] + (z[2] - z[0]) / this.latStep * y
                var top = z[1] + (z[3] - z[1]) / this.latStep * y;
                top = bottom + (top - bottom) / this.lonStep * x;
                top;
            } else {
                this.noDataValue.toDouble();
            }
        } catch (e: IOException) {
            this.noDataValue.toDouble();
        }
    }

    /**
     * Latitude extent from the origin to the last row, so rowCount 3 with step 0.5 spans 1.0.
     */
    val latSpan: Double
        get() = this.latStep * (this.rowCount - 1).toDouble()

    val lonSpan: Double
        get() = this.lonStep * (this.colCount - 1).toDouble()
    companion object Factory {
        fun open(fileName: String): GtxGeoid? {
            if (!File(getGeoidsFolder(), fileName).exists()) {
                return null
            }

            return try {
                GtxGeoid(fileName)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }
    }
}
