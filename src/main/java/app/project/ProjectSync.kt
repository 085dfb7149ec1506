package app.project

/**
 * Brings the open project's archive up to date before an upload: MapUploader then sends
 * Export/<projectName>.swmz.
 */
object ProjectSync {
    /**
     * Rewrites the open project's archive; an IOException from writeArchive reaches the caller.
     */
    fun sync() {
        ProjectArchiver.writeArchive()
    }
}
