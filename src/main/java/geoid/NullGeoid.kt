/*
 * Geoid model named "None" whose offset is always 0.0.
 */
package geoid

class NullGeoid : GeoidModel {
    override fun getOffset(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        return 0.0
    }

    override val name: String
        get() = "None"
}
