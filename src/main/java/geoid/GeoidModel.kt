/*
 * Geoid models supply a height offset for a position, plus a name.
 */
package geoid

interface GeoidModel {
    fun getOffset(lat: Double, lon: Double, ellipsoidHt: Double): Double
    val name: String
}
