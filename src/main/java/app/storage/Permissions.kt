/*
 * Checks Android runtime permissions and returns true only when all of them are already granted.
 * Otherwise it starts the system request and returns false. The user's answer arrives later in the
 * activity's permission result callback, under request code 5000 or 5001.
 */
package app.storage

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_FINE_LOCATION
)

private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION
)

fun requestStoragePermissions(activity: Activity): Boolean {
    // From API level 30 only fine location is requested; below that, write-storage is requested
    // too.
    val permissionsArray = if (android.os.Build.VERSION.SDK_INT >= 30) locationPermissions else storagePermissions
    val missing = permissionsArray.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
    return if (missing.isNotEmpty()) {
        // Requests the whole array, including permissions already granted, not just the missing
        // ones.
        ActivityCompat.requestPermissions(activity, permissionsArray, 5000)
        false
    }
    else
        true
}

fun requestAudioPermission(activity: Activity): Boolean {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        return true
    else {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 5001)
        return false
    }
}
