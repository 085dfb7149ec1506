/*
 * Shows the preferences screen built from an XML resource and adds a geoid file list at runtime.
 * It keeps each preference's summary in step with its stored value. The fragment listens to shared
 * preference changes only between onResume and onPause, so edits made while it is hidden are not
 * handled here. Each change first runs a key-specific handler, then refreshes all summaries, and
 * finally passes the change on to the optional external listener.
 */
package app.storage

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import chainage.ChainageDefaults
import geoid.GeoidManager
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.R
import kotlin.math.ceil

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A second listener, set through setChangeListener, that is told of each change after this
     * fragment has handled it.
     */
    private var changeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Minimum chainage interval in metres; updateChainageInterval converts it to feet when the
     * unit is not metric.
     */
    private val minChainage = 10.0

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Setup custom preferences
        setupGeoidPreference()
        // The geoid preference is added before this runs, so its summary can be filled in when a
        // stored value exists for its key.
        refreshSummaries()
        updateAppFolderSummary()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Fails with an exception if the framework passes a null SharedPreferences.
        sharedPreferences!!
        when (key) {
            "pref_chainage_interval" -> updateChainageInterval(sharedPreferences)
            "pref_geoid_file" -> updateGeoidFile(sharedPreferences)
            "pref_length_unit" -> updateLengthUnit(sharedPreferences)
        }

        // Runs after the handler, so list and text preferences end with their stored value as the
        // summary.
        refreshSummaries()
        changeListener?.onSharedPreferenceChanged(sharedPreferences, key)
    }

    fun updateAppFolderSummary() {
        var pref = findPreference<Preference>("pref_app_folder")!!
        pref.summary = getAppFolder().absolutePath
    }

    fun setupGeoidPreference() {
        val c = requireContext()
        // Because the preference is persistent, picking an entry writes pref_geoid_file, and
        // onSharedPreferenceChanged then calls updateGeoidFile.
        var pref = ListPreference(c)
        pref.key = "pref_geoid_file"
        val geoidCategory =
            findPreference<Preference>("PREF_GEOID_CATEGORY")!! as PreferenceCategory
        val list = GeoidManager.listGeoidFiles()
        // "None" is always the first choice. Entries and values are the same array, so the stored
        // value is the displayed file name.
        val arr = arrayListOf("None")
        arr.addAll(list)
        pref.entries = arr.toTypedArray()
        pref.entryValues = arr.toTypedArray()
        pref.title = "Geoid File"

        pref.summary = GeoidManager.model.name
        pref.dialogTitle = "Select Geoid File"
        pref.isPersistent = true
        // Starts on the model that is loaded now, not on whatever value was stored before.
        pref.value = GeoidManager.model.name
        geoidCategory.addPreference(pref)
    }

    fun updateChainageInterval(pref: SharedPreferences) {
        // Update summary in preference
        var min = minChainage
        val metric = Config.useMetric()

        if (!metric) {
            // Convert meter to feet, rounded up at the leading power of ten
            val feet = min / 0.3048
            var scale = 1
            var rest = feet
            // The loop counts the digits of the feet value to choose the rounding step. For 10 m,
            // feet is about 32.8: one pass gives rest 3.28 and scale 10, and min becomes 10 *
            // ceil(3.28) = 40 ft.
            do {
                rest /= 10.0
                scale *= 10
            } while (rest > 10.0)
            min = scale * ceil(feet / scale)
        }

        var interval =
            pref.getString("pref_chainage_interval", "50")?.toDoubleOrNull() ?: 50.0
        val intervalPref =
            findPreference<EditTextPreference>("pref_chainage_interval")
        // An interval below the minimum is raised to it and written back through Config. For
        // example, a stored "30" in feet becomes 40.
        if (interval < min) {
            interval = min
            Toast.makeText(App.AppContext, "Chainage interval set to minimum", Toast.LENGTH_SHORT)
                .show()
            Config.setChainageInterval(ChainageDefaults.getDefaultChainage(), interval)
        }

        if (metric) {
            intervalPref?.summary = "${interval}m"
        } else {
            intervalPref?.summary = "${interval}ft"
        }
    }

    fun updateGeoidFile(pref: SharedPreferences) {
        val geoid = pref.getString("pref_geoid_file", "None")
        val loaded = GeoidManager.loadModel(geoid)
        // The summary is only updated when the model loads; otherwise the stored choice is reset.
        if (loaded) {
            (findPreference<Preference>("pref_geoid_file")!! as ListPreference).summary =
                pref.getString("pref_geoid_file", "None")
        } else {
            Toast.makeText(activity, "Geoid Loading Failed!", Toast.LENGTH_SHORT).show()
            // With the listener registered, this write fires onSharedPreferenceChanged again,
            // which calls loadModel with "None".
            pref.edit().putString("pref_geoid_file", "None").apply()
        }
    }

    fun updateLengthUnit(pref: SharedPreferences) {
        val intervalPref =
            findPreference<EditTextPreference>("pref_chainage_interval")
        val interval =
            pref.getString("pref_chainage_interval", "50")!!
        // Only "Meters" and "Feet" set a suffix; any other unit leaves the summary as it was.
        val unit = Config.lengthUnit()
        if (unit == "Meters") {
            intervalPref?.summary = "${interval}m"
        } else if (unit == "Feet") {
            intervalPref?.summary = "${interval}ft"
        }
    }

    fun refreshSummaries() {
        // Only keys that already have a stored value are visited.
        val prefKeys = preferenceScreen.sharedPreferences?.all?.keys
        prefKeys?.forEach {
            try {
                // A key with no matching preference gives null, which matches neither type check
                // and is skipped.
                val pref = findPreference<Preference>(it)

                if (pref is ListPreference) pref.summary = pref.value
                if (pref is EditTextPreference) pref.summary = pref.text

            } catch (e: Exception) {
            } // Keys whose preference can't be read are skipped
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    fun setChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        this.changeListener = l
    }

}
