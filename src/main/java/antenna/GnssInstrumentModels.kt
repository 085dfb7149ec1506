/*
 * Builds the model list from the built-in defaults followed by user-added models read from a JSON
 * array file, and writes back only the user-added ones. models is shared mutable state: getAll
 * loads it on first use, load rebuilds it in place, and save serialises whatever non-default
 * entries it then holds, so edits to entries must be followed by save to last.
 */
package antenna

import app.storage.getAppFolder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The instrument models: the default ones, then those the user added, which are kept in
 * instrument_profiles.dat in the app folder.
 */
object GnssInstrumentModels {
    val models = ArrayList<ConnectionType>()

    /**
     * A getter, so each access creates fresh ConnectionType instances; load therefore replaces any
     * edited defaults with unedited copies.
     */
    private val defaults: List<ConnectionType>
        get() = listOf(
            ConnectionType("Generic NMEA", arrayOf(), arrayOf(), true, false),
            ConnectionType("u-blox", arrayOf(), arrayOf(), true, false),
            ConnectionType("u-blox RTK", arrayOf(), arrayOf(), true),
            ConnectionType("u-blox RTK (Bluetooth LE)", arrayOf(), arrayOf(), true),
            ConnectionType("SparkFun RTK Surveyor", arrayOf(), arrayOf(), true),
            ConnectionType("SW Maps GNSS", arrayOf(), arrayOf(), true),
            ConnectionType("SSAGE", arrayOf(), arrayOf(), true),
            ConnectionType("Septentrio", arrayOf(), arrayOf(), true),
            ConnectionType("Pentax G3100-R1/R2", arrayOf(), arrayOf(), true)
        )

    private val file: File
        get() = File(getAppFolder(), "instrument_profiles.dat")

    fun getAll(): List<ConnectionType> {
        // Because load always adds the defaults, the list is never empty after a load, and later
        // calls return it without reading the file again.
        if (models.isEmpty()) load()
        return models
    }

    fun load() {
        models.clear()
        models.addAll(defaults)
        // Without the file the list holds the defaults only.
        if (!file.exists()) return
        // A malformed file or entry stops reading at that point: models added before the failure
        // stay, the rest are skipped and the trace is printed.
        try {
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // Each entry needs name, cc and dc, or it throws and ends the loop; models read
                // from the file are always marked not default.
                models.add(ConnectionType(o.getString("name"), strings(o.getJSONArray("cc")), strings(o.getJSONArray("dc")), false))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun save() {
        val array = JSONArray()
        for (m in models.filter { !it.isDefault() }) {
            array.put(JSONObject().put("name", m.name).put("cc", JSONArray(m.ccList)).put("dc", JSONArray(m.dcList)))
        }
        try {
            // Creates the app folder if it is missing; any failure is only printed, so callers get
            // no signal that saving failed.
            file.parentFile?.mkdirs()
            file.writeText(array.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun strings(a: JSONArray): Array<String> = Array(a.length()) { a.getString(it) }
}
