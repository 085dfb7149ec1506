/*
 * Keeps one polyline per GPS track, keyed by track key in insertion order. Those lines are added
 * to or removed from the controller's polylines according to a visibility flag. Adding a track
 * with an existing key replaces its line, which is how updates work.
 */
package app.map

import app.model.MediaCounter

/**
 * The GPS tracks on the map: one line per track, tagged "TRACK||<key>||<name>", shown in the
 * controller's polylines while tracks are visible.
 */
class TrackLayer(private val controller: MapController) {
    private val tracks = LinkedHashMap<String, PolylineOverlay>()
    /**
     * The flag is read from the controller once, and after that it changes only through
     * setVisible.
     */
    private var visible = controller.getShowTracks()

    fun addTrack(track: MediaCounter) {
        removeTrack(track.key)
        // The track's points are copied into a new list here, so later changes to the track show
        // only after updateTrack.
        val line = PolylineOverlay(track.points.map { it.latLng }.toMutableList(), track.color, 3f, "TRACK||${track.key}||${track.name}")
        tracks[track.key] = line
        if (visible) controller.polylines.add(line)
        controller.cadControl.invalidate()
    }

    /** Redraws a track whose points, name or colour changed. */
    fun updateTrack(track: MediaCounter) {
        addTrack(track)
    }

    fun removeTrack(key: String) {
        val line = tracks.remove(key) ?: return
        controller.polylines.remove(line)
        controller.cadControl.invalidate()
    }

    fun setVisible(value: Boolean) {
        visible = value
        // Removing all track lines first means that showing tracks twice does not add duplicates.
        controller.polylines.removeAll(tracks.values.toSet())
        if (value) controller.polylines.addAll(tracks.values)
        controller.cadControl.invalidate()
    }
}
