/*
 * Reads typed settings from the default SharedPreferences on every call, so a change saved by the
 * settings screen is seen at once. Numbers are kept as strings and parsed, and a text that does
 * not parse falls back to the default. Text settings return the stored entry text unchanged, and
 * callers compare it to the exact strings listed.
 */
package app.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager
import np.com.softwel.nwash_wq.App

/**
 * The app's preferences (the default SharedPreferences the settings screen edits), read with
 * their defaults. Unit and format values are the entry texts the settings screen stores.
 */
object Config {

    /**
     * Fetched on each access instead of cached, using the application context of App.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.AppContext)

    private fun string(key: String, def: String): String = prefs.getString(key, def) ?: def

    /**
     * Example: a stored abc or a missing key for the accuracy limit both give 10.0.
     */
    private fun double(key: String, def: Double): Double = string(key, def.toString()).toDoubleOrNull() ?: def

    /** "Decimal Degrees", "Degrees, Minutes, Seconds" or "Degrees, Decimal Minutes". */
    fun angleFormat(): String = string("pref_angle_format", "Decimal Degrees")

    /** "Meters, Kilometers" or "Feet, Miles". */
    fun distanceUnit(): String = string("pref_distance_unit", "Meters, Kilometers")

    /** "Square Meters", "Square Kilometers", "Hectare", "Square Miles" or "Acre". */
    fun areaUnit(): String = string("pref_area_unit", "Square Meters")

    /** "Meters" or "Feet". */
    fun lengthUnit(): String = string("pref_length_unit", "Meters")

    /** "m/s", "km/hr" or "mph". */
    fun speedUnit(): String = string("pref_speed_unit", "m/s")

    /**
     * True only for this exact stored text; Feet, Miles and any other text count as not metric.
     */
    fun useMetric(): Boolean = distanceUnit() == "Meters, Kilometers"

    fun showUtm(): Boolean = prefs.getBoolean("pref_show_utm", false)

    fun autoSaveEnabled(): Boolean = prefs.getBoolean("pref_auto_save", true)

    fun isGnssEnabled(): Boolean = prefs.getBoolean("pref_gnss_enabled", true)

    /** The largest position error in metres a recorded point may have. */
    fun getAccuracyLimit(): Double = double("pref_accuracy_limit", 10.0)

    fun setChainageInterval(key: String, interval: Double) {
        // Written as a string so that double() can read it back, and apply saves it in the
        // background.
        prefs.edit().putString(key, interval.toString()).apply()
    }

    val isReduceResolution: Boolean
        get() = prefs.getBoolean("pref_reduce_resolution", true)

    val isSaveToGallery: Boolean
        get() = prefs.getBoolean("pref_save_to_gallery", false)

    val vibrationEnabled: Boolean
        get() = prefs.getBoolean("pref_vibrate", true)

    val hapticFeedback: Boolean
        get() = prefs.getBoolean("pref_haptic_feedback", true)

    val darkMode: Boolean
        get() = prefs.getBoolean("pref_dark_mode", false)

    /** When to ask for photo, video or audio after a point is recorded. */
    val mediaMode: MediaMode
        get() = MediaMode.values().find { it.name == string("pref_media_mode", "") } ?: MediaMode.IF_MEDIA
}
