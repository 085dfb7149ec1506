/*
 * Holds a model's command lines as mutable lists copied from the constructor arrays, so edits to
 * ccList and dcList never touch the caller's arrays; saveAll persists them through
 * GnssInstrumentModels.
 */
package antenna

/**
 * A GNSS instrument model: its name, the lines sent to the receiver after it connects (cc) and
 * before it disconnects (dc). Default models cannot be edited.
 */
class ConnectionType(
    var name: String,
    cc: Array<String>,
    dc: Array<String>,
    private val isDefault: Boolean,
    /** Whether the receiver takes RTCM corrections from an NTRIP caster. */
    val ntripCapable: Boolean = true
) {
    var ccList = ArrayList(cc.toList())
    var dcList = ArrayList(dc.toList())

    fun isDefault(): Boolean = isDefault

    /** A model that is reached over Bluetooth only. */
    fun isBluetooth(): Boolean = name.contains("Bluetooth")

    override fun toString(): String = name

    companion object {
        fun saveAll() {
            // Only models that are not default are written, so edits made to a default model are
            // not kept.
            GnssInstrumentModels.save()
        }
    }
}
