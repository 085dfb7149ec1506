/*
 * Holds one lab row; toString returns only the name, so a list of labs shows names.
 */
package app.localdb

/**
 * A water-quality lab from the labs table of projectcode.db. toString gives the name shown in the lab spinner.
 */
class Lab(
    val uuid: String,
    val name: String,
    val regNo: String,
    val provinceCode: String,
    val districtCode: String,
    val munCode: String
) {
    override fun toString(): String {
        return name
    }
}
