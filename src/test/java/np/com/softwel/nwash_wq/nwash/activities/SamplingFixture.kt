/*
 * openProject() and close() bracket each sampling test. openProject() copies the WQ27001A project
 * file into the projects folder as wq_test, makes it current and seeds the lab list. close() stops
 * location updates and drops the project. giveFix() may be called at any point in between to make
 * a GPS position available.
 */
package np.com.softwel.nwash_wq.nwash.activities

import android.Manifest
import android.content.ContentValues
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import antenna.LocationProvider
import app.project.ProjectDb
import app.storage.getProjectsFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A water-quality project of the NWASH stand-in (layer "Taps": tap 1 a public tap, tap 2 a private
 * one, with the water-quality and sanitary-inspection tables), opened as the current project, and
 * the phone's GPS.
 */
object SamplingFixture {
    const val TAP_1 = "WQ27001A-tap-1"
    /**
     * Stored as the lab's uuid in the labs table, with district 27 and municipality 27001.
     */
    const val LAB = "6c1f1d2e-0d4b-4f57-9a43-1f0e2a7b9c01"

    fun openProject() {
        getProjectsFolder().mkdirs()
        // Overwrites any copy left by an earlier test, so every test starts from the unchanged
        // project file.
        File("stubs/nwash-server/data/projects/WQ27001A.swm2").copyTo(File(getProjectsFolder(), "wq_test.swm2"), true)
        ProjectDb.openProject("wq_test")
        // the lab list that a sync of the reference data leaves in projectcode.db
        val helper = app.localdb.ProjectDatabaseHelper(org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get())
        val db = helper.writableDatabase
        db.insert("province", null, ContentValues().apply { put("code", "3"); put("name", "Bagmati") })
        db.insert("districts", null, ContentValues().apply { put("province_code", "3"); put("code", "27"); put("name", "Kathmandu") })
        db.insert("labs", null, ContentValues().apply {
            put("uuid", LAB); put("lab_name", "Kathmandu Water Lab"); put("lab_reg_no", "L-27-01")
            put("province_code", "3"); put("district_code", "27"); put("mun_code", "27001")
        })
        helper.close()
    }

    /** A GPS fix through LocationProvider (LocationManager → LocationProvider → NmeaParser → listeners). */
    fun giveFix(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        // The permission and LocationProvider.initialize() come before the simulated fix so the
        // provider is listening when it arrives. Idling the looper afterwards hands the fix on to
        // the listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocationProvider.initialize()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = 1300.0; accuracy = 4f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun close() {
        // Stopping updates lets the next test's giveFix() initialize the provider afresh.
        LocationProvider.stop()
        ProjectDb.current?.close()
        ProjectDb.current = null
    }
}
