/*
 * Shows SettingsFragment in the settings container and, for each changed preference key, raises
 * one of two companion flags: the location flag for keys in locationKeys, the map flag for any
 * other key. The flags live in the companion object, so they outlast this activity until another
 * screen clears them.
 */
package np.com.softwel.nwash_wq

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.storage.SettingsFragment

/**
 * Hosts the settings screen. What a change affects is reported through locationSettingsChanged
 * (GNSS, geoid, coordinate display) and mapSettingsChanged (everything drawn on the map), which
 * MapsActivity reads and clears when this screen returns.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.nav_settings)
        val fragment = SettingsFragment()
        // Several changes during one visit just keep the flags raised, and any key not listed in
        // locationKeys counts as a map change.
        fragment.setChangeListener { _, key ->
            if (key in locationKeys) locationSettingsChanged = true else mapSettingsChanged = true
        }
        // Using replace means a fragment already in the container is swapped out, so recreating
        // the activity does not stack a second settings fragment.
        supportFragmentManager.beginTransaction().replace(R.id.settingsContainer, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        var locationSettingsChanged = false
        var mapSettingsChanged = false

        /** The keys whose change restarts the location handling; the others redraw the map. */
        private val locationKeys = setOf(
            "pref_gnss_enabled", "pref_accuracy_limit", "pref_geoid_file", "pref_angle_format", "pref_show_utm",
        )
    }
}
