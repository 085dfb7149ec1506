/*
 * Keeps one process-wide geoid model, chosen by a stored preference, and converts ellipsoid
 * heights through it. On first use the object loads the file named by pref_geoid_file, writing
 * "None" back to that preference if the load fails. loadModel swaps the shared model, and
 * getOffset hands every height query to whichever model is current.
 */
package geoid

import app.storage.AppUtils
import app.storage.getGeoidsFolder
import java.io.File

object GeoidManager {
    var model: GeoidModel = NullGeoid()
        private set

    init {
        if (!loadModel(AppUtils.getDefaultPreferences().getString("pref_geoid_file", "None")))
            AppUtils.getDefaultPreferences().edit().putString("pref_geoid_file", "None").apply()
    }

    private fun isGtxFile(file: File, name: String): Boolean {
        return name.lowercase().endsWith("gtx")
    }

    fun listGeoidFiles(): ArrayList<String> {
        val fileList = getGeoidsFolder().listFiles(::isGtxFile) ?: return arrayListOf()
        return try {
            arrayListOf(*fileList.map { it.name }.sorted().toTypedArray())
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    /**
     * A null name or "None" selects NullGeoid and counts as success, while an exception falls back
     * to NullGeoid and returns false.
     */
    fun loadModel(fileName: String?): Boolean {
        if (fileName == null || fileName == "None") {
            GeoidManager.model = NullGeoid()
            return true
        } else {
            try {
                GeoidManager.model = GtxGeoid.open(fileName) ?: return false
            } catch (e: Exception) {
                GeoidManager.model = NullGeoid()
                return false
            }

            return true
        }
    }

    fun getOffset(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        return this.model.getOffset(lat, lon, ellipsoidHt)
    }
}
