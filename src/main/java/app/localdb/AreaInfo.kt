/*
 * Holds an area's province code, district code, own code and name, shown as "name (code)".
 */
package app.localdb

/**
 * Data class representing an area within a province and district
 */
data class AreaInfo(
    var provinceCode: String,
    var districtCode: String,
    var code: String,
    var name: String
) {
    override fun toString(): String {
        return "$name ($code)"
    }
}
