/*
 * Maps the numeric fix-quality codes 0 to 8 to named values with display labels.
 */
package antenna

/**
 * The fix quality of a position, with the GGA quality code.
 */
enum class FixType(val code: Int, val label: String) {
    Invalid(0, "Invalid"),
    Single(1, "Single"),
    Dgps(2, "DGPS"),
    Pps(3, "PPS"),
    RtkFix(4, "RTK Fixed"),
    RtkFloat(5, "RTK Float"),
    DeadReckoning(6, "Dead Reckoning"),
    Manual(7, "Manual"),
    Simulation(8, "Simulation");

    /** Text shows the label, as the status screen formats the fix type itself. */
    override fun toString() = label

    /**
     * Lookup is a linear search of entries: code 4 gives RtkFix, while 9 or -1 gives Invalid.
     */
    companion object {
        /** Maps a GGA quality field; an unknown code is Invalid. */
        fun fromCode(code: Int): FixType = entries.firstOrNull { it.code == code } ?: Invalid
    }
}
