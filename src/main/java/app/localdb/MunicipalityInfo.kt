/*
 * Holds an entry's code and name under a municipality code, shown as "name (code)".
 */
package app.localdb

/**
 * Data class representing an entry that belongs to a municipality
 */
data class MunicipalityInfo(
    var municipalityCode: String,
    var code: String,
    var name: String
) {
    override fun toString(): String {
        return "$name ($code)"
    }
}
