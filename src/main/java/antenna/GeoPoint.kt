/*
 * Immutable record of one fix; every field is set at construction.
 */
package antenna

import android.location.Location

/**
 * One GNSS fix as NmeaParser hands it to its listeners.
 * altitude is the ellipsoidal height less the antenna height, orthoHeight the height above the
 * chosen geoid (0 without one); the accuracies are in metres (0 when unknown).
 */
class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val orthoHeight: Double,
    val timestamp: Long,
    val fixTimestamp: Long,
    val speed: Double,
    val fixType: FixType,
    val course: Double,
    val instrumentHeight: Double,
    val horizontalAccuracy: Double,
    val verticalAccuracy: Double
) {
    /**
     * Same value as horizontalAccuracy, kept under a second name.
     */
    val accuracy: Double
        get() = horizontalAccuracy

    /** Distance in metres to another fix. */
    fun distanceTo(other: GeoPoint): Double {
        // Location.distanceBetween writes its result into a float array; the first element is the
        // distance in metres, widened to Double here, so its precision is that of a Float.
        val result = FloatArray(1)
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, result)
        return result[0].toDouble()
    }
}
