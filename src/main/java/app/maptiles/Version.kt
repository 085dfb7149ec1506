/*
 * Wraps a dotted numeric version string and orders versions by comparing their parts as integers
 * from left to right, with missing parts counted as zero, so 1.3 equals 1.3.0 and 1.10 is above
 * 1.9.
 */
package app.maptiles

/**
 * Representation of a version name.
 */
class Version(version: String?) : Comparable<Version?> {
    private val version: String

    /**
     * Getter for version.
     * @return the version
     */
    fun getVersion(): String {
        return version
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        // Only exact Version instances can be equal; an instance of a subclass never is.
        return if (other.javaClass == Version::class.java) compareTo(other as Version) == 0 else false
    }

    override fun hashCode(): Int {
        return this.version.hashCode()
    }

    override fun compareTo(other: Version?): Int {
        if (other == null) {
            // Any version sorts above null.
            return 1
        }
        val v1 = this.getVersion().split(".").toTypedArray()
        val v2 = other.getVersion().split(".").toTypedArray()
        val maxLength = Math.max(v1.size, v2.size)
        for (i in 0 until maxLength) {
            val d1: Int = if (i < v1.size) Integer.parseInt(v1[i]) else 0
            val d2: Int = if (i < v2.size) Integer.parseInt(v2[i]) else 0
            if (d1 < d2) {
                return -1
            } else if (d1 > d2) {
                return 1
            }
        }
        return 0
    }

    /**
     *
     * @param version the version to set
     */
    init {
        if (version == null) {
            throw IllegalArgumentException("Version can not be null")
        }
        // Accepts digit runs separated by single dots, such as 1.3.0, and rejects empty,
        // leading-dot or trailing-dot strings, so parseInt in compareTo only sees digit runs.
        if (!version.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            throw IllegalArgumentException("Invalid version format")
        }
        this.version = version
    }
}
