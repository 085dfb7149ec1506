/*
 * A region inside a province. Equality and hash use the province code, code and name, while
 * toString gives only the name, so regions with the same code in different provinces are unequal.
 */
package app.localdb

class Region(val provinceCode: String, val code: String, private val name: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Region) return false
        if (provinceCode != other.provinceCode) return false
        if (code != other.code) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = provinceCode.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return name
    }
}
