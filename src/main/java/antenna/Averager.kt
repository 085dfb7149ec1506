/*
 * Keeps running sums of latitude, longitude, heights and horizontal accuracy plus a sample count,
 * and the getters divide each sum by the count. While averaging is off every addPoint first clears
 * the sums, so the getters return the newest point alone. Switching averaging on or off also
 * clears them, so an average always starts with the first point added after the switch.
 * getAveragedPoint combines the means with the other fields of the last point kept.
 */
package antenna

/**
 * Averages the positions it is given while averaging is on; otherwise it holds the last one.
 * Invalid fixes are left out of an average.
 */
class Averager {
    private var averaging = false
    private var count = 0
    private var sumLat = 0.0
    private var sumLon = 0.0
    private var sumAlt = 0.0
    private var sumOrtho = 0.0
    private var sumAccuracy = 0.0
    private var last: GeoPoint? = null

    fun addPoint(point: GeoPoint) {
        // With averaging off even an Invalid fix replaces the held point; only while averaging are
        // Invalid fixes dropped.
        if (!averaging) reset()
        else if (point.fixType == FixType.Invalid) return
        last = point
        count++
        sumLat += point.latitude
        sumLon += point.longitude
        sumAlt += point.altitude
        sumOrtho += point.orthoHeight
        sumAccuracy += point.horizontalAccuracy
    }

    /**
     * Zero samples give 0.0 instead of a division by zero. Example: latitudes 27.70 and 27.72
     * while averaging give 55.42 / 2 = 27.71.
     */
    private fun mean(sum: Double): Double = if (count == 0) 0.0 else sum / count

    fun getLatitude(): Double = mean(sumLat)

    fun getLongitude(): Double = mean(sumLon)

    fun getAltitude(): Double = mean(sumAlt)

    /** The mean height above the geoid (0 without a geoid model). */
    fun getOrthoHeight(): Double = mean(sumOrtho)

    /** The mean horizontal accuracy of the samples, in metres. */
    fun getPositionError(): Double = mean(sumAccuracy)

    fun getTimestamp(): Long = last?.timestamp ?: 0L

    fun getSampleCount(): Int = count

    fun isAveraging(): Boolean = averaging

    fun setAveraging(on: Boolean) {
        averaging = on
        reset()
    }

    fun reset() {
        count = 0
        sumLat = 0.0
        sumLon = 0.0
        sumAlt = 0.0
        sumOrtho = 0.0
        sumAccuracy = 0.0
        last = null
    }

    /**
     * Speed, fix type, course, instrument height, timestamps and vertical accuracy come from the
     * last sample kept, not averaged; with no sample the fix type is Invalid and the others are 0.
     */
    fun getAveragedPoint(): GeoPoint {
        val p = last
        return GeoPoint(
            getLatitude(), getLongitude(), getAltitude(), getOrthoHeight(),
            p?.timestamp ?: 0L, p?.fixTimestamp ?: 0L,
            p?.speed ?: 0.0, p?.fixType ?: FixType.Invalid,
            p?.course ?: 0.0, p?.instrumentHeight ?: 0.0,
            getPositionError(), p?.verticalAccuracy ?: 0.0
        )
    }
}
