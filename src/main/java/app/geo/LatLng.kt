package app.geo

/**
 * A WGS84 position in decimal degrees.
 */
data class LatLng(val lat: Double, val lon: Double)
