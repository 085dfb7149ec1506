/*
 * Resolves where the app keeps its files. getAppFolder picks one root directory, and every other
 * function builds a fixed subfolder path beneath it, with the map formats nested under Maps.
 * Nothing here creates directories, so a returned File may not exist yet. Each call works out the
 * root again, so a change in mounted storage changes every derived path.
 */
package app.storage

import android.os.Build
import android.os.Environment
import np.com.softwel.nwash_wq.App
import java.io.File

fun getAppFolder(): File {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        return File(Environment.getExternalStorageDirectory().absolutePath + "/NwashWaterQuality")
    } else {
        // Keeps only non-removable media dirs. A dir whose removability check throws is dropped,
        // and the first one left becomes the root.
        val dirs = App.AppContext.externalMediaDirs.filter {
            try {
                !Environment.isExternalStorageRemovable(it)
            } catch (_: Exception) {
                false
            }
        }
        // With no fixed media dir, the app-specific external files dir is used; the !! throws if
        // that is unavailable too.
        if (dirs.size == 0) {
            return App.AppContext.getExternalFilesDir(null)!!
        } else {
            return dirs.first()
        }
    }
}

fun getActiveTemplatesFolder(): File {
    // Only the evaluation edition keeps templates in the app folder; other editions use internal
    // storage, which the user cannot browse.
    if (App.edition == AppEdition.EVALUATION)
        return getTemplatesFolder()
    else
        return File(App.AppContext.filesDir, "Templates")
}

fun getCacheFolder(): File = App.AppContext.externalCacheDir!!

fun getProjectsFolder(): File = File(getAppFolder(), "Projects")

fun getExportFolder(): File = File(getAppFolder(), "Export")

fun getGeoidsFolder(): File = File(getAppFolder(), "Geoids")

fun getGeojsonFolder(): File = File(getMapsFolder(), "geojson")

fun getGeopackageFolder(): File = File(getMapsFolder(), "geopackage")

fun getRawDataFolder(): File = File(getAppFolder(), "RawData")

fun getImportFolder(): File = File(getAppFolder(), "Import")

fun getKmlFolder(): File = File(getMapsFolder(), "kml")

fun getMapsFolder(): File = File(getAppFolder(), "Maps")

fun getMbtilesFolder(): File = File(getMapsFolder(), "mbtiles")

fun getMapProjectsFolder(): File = File(getAppFolder(), "MapProjects")

fun getPhotosFolder(): File = File(getAppFolder(), "Photos")

fun getShapefilesFolder(): File = File(getMapsFolder(), "shapefiles")

fun getTemplatesFolder(): File = File(getAppFolder(), "Templates")

fun getTempFolder(): File = File(getAppFolder(), "Temp")
