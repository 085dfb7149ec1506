/*
 * Callbacks for a position fix, a timeout and a satellite count.
 */
package listener

import antenna.GeoPoint

interface FixListener {
    fun onFix(loc: GeoPoint)
    fun onTimeout()
    fun onSatelliteCount(count: Int)
}
