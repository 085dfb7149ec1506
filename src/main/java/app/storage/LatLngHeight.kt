/*
 * Immutable point of latitude, longitude, elevation and M, which defaults to 0.0.
 */
package app.storage

data class LatLngHeight(val latitude: Double, val longitude: Double, val elevation: Double, val M:Double=0.0);
