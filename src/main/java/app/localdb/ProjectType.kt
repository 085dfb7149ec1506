/*
 * Maps stored integer ids to project types; fromId returns null for any id outside 0 to 2.
 */
package app.localdb

enum class ProjectType(val id: Int) {
    Project(0),
    PointSource(1),
    TubeWell(2);

    companion object {
        fun fromId(id: Int) : ProjectType? {
            for(v in values()) {
                if(v.id == id)
                    return v
            }
            return null
        }
    }
}
