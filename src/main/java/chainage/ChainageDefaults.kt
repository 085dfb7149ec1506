package chainage

/** Where the default chainage interval (the spacing of chainage marks along lines) is stored. */
object ChainageDefaults {
    /** The preference key of the default chainage interval, as the settings screen edits it. */
    fun getDefaultChainage(): String = "pref_chainage_interval"
}
