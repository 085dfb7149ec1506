/*
 * Value object for a project entry. Equality and hash use the id, name and organisation, while
 * toString returns only the name, so two projects with the same name print alike but are unequal.
 */
package app.localdb

class ProjectInfo(private val projectId: Int, private val projectName: String, private val orgName: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProjectInfo) return false
        if (projectId != other.projectId) return false
        if (projectName != other.projectName) return false
        if (orgName != other.orgName) return false
        return true
    }

    override fun hashCode(): Int {
        var result = projectId
        result = 31 * result + projectName.hashCode()
        result = 31 * result + orgName.hashCode()
        return result
    }

    override fun toString(): String {
        return projectName
    }
}
