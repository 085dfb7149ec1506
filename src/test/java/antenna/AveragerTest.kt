/*
 * Checks that Averager keeps only the latest fix while averaging is off. Once it is on, position,
 * height and error must be averaged over valid fixes only.
 */
package antenna

import org.junit.Assert.assertEquals
import org.junit.Test

class AveragerTest {
    /**
     * The ortho height is always the altitude minus 30, so altitudes of 100 and 110 give 70 and
     * 80.
     */
    private fun fix(lat: Double, alt: Double, type: FixType = FixType.Single, acc: Double = 1.0) =
        GeoPoint(lat, 85.0, alt, alt - 30, 1000L, 1000L, 0.0, type, 0.0, 1.5, acc, 2.0)

    @Test
    fun averagesValidFixesWhileOnAndKeepsLastOtherwise() {
        val averager = Averager()
        averager.addPoint(fix(27.0, 100.0))
        averager.addPoint(fix(27.2, 110.0))
        assertEquals(27.2, averager.getLatitude(), 1e-12)
        // Two fixes added while averaging is off still count as one sample.
        assertEquals(1, averager.getSampleCount())

        averager.setAveraging(true)
        averager.addPoint(fix(27.0, 100.0, acc = 1.0))
        // This invalid fix must not be counted.
        averager.addPoint(fix(0.0, 0.0, FixType.Invalid))
        averager.addPoint(fix(27.2, 110.0, acc = 3.0))
        assertEquals(2, averager.getSampleCount())
        val p = averager.getAveragedPoint()
        assertEquals(27.1, p.latitude, 1e-12)
        assertEquals(105.0, p.altitude, 1e-12)
        assertEquals(75.0, averager.getOrthoHeight(), 1e-12)
        // Accuracies of 1 and 3 must give a position error of 2.
        assertEquals(2.0, averager.getPositionError(), 1e-12)

        averager.reset()
        assertEquals(0L, averager.getTimestamp())
    }
}
