/*
 * Wraps a tag string unchanged; fromString is the only way to create one, and it parses nothing.
 */
package app.ui

/**
 * A request from a sidebar to the map screen, given as a tag: "FEATURE||<layer uuid>||<feature
 * uuid>" asks it to show that feature.
 */
class MapEvents private constructor(val tag: String) {
    companion object {
        fun fromString(tag: String): MapEvents = MapEvents(tag)
    }
}
