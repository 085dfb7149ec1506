/*
 * Holds a code with a display name: equality and hash use both fields, while toString returns only
 * the name, so printing it shows just the name.
 */
package app.localdb

class CodeName(val code: String, private val name: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CodeName) return false
        if (code != other.code) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return name
    }
}
