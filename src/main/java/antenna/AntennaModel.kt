/*
 * Data holder for an antenna's name, frequency label and north, east, up values, all shown by
 * toString.
 */
package antenna

data class AntennaModel(
    val name: String,
    val frequency: String,
    private val north: Double,
    private val east: Double,
    val up: Double
) {
    override fun toString(): String {
        return "AntennaModel(Name=$name, Frequency=$frequency, N=$north, E=$east, U=$up)"
    }
}
