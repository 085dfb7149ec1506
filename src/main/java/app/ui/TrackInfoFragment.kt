/*
 * Displays and edits one recorded track in the map sidebar: its label, color, length and point
 * count. fromTag keeps the part of the tag after "||" as the track key. onViewCreated looks the
 * track up in MediaCounter and, if found, wires the maximize, color, delete, back and save buttons
 * to that track object. Color and label edits are persisted with track.save(). Deletion also
 * removes the track from the map's track layer and clears the recorder's current track when it is
 * the same key.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.model.MediaCounter
import app.storage.AppUtils
import app.storage.UnitFormatter
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.tracking.TrackRecorderService
import ui.colorpicker.ColorPickerDialog

class TrackInfoFragment() : BaseMapFragment() {
    /**
     * Key for every MediaCounter lookup; fromTag is the only code here that sets it.
     */
    var trackKey = ""

    companion object Factory {
        fun fromTag(tag: String): TrackInfoFragment {
            val fragment = TrackInfoFragment()
            // Takes the second "||"-separated field, so the tag "track||42" gives the key "42"; a
            // tag without "||" splits into one element and index 1 throws
            // IndexOutOfBoundsException.
            fragment.trackKey = tag.split("||")[1]
            return fragment
        }
    }

    /**
     * Fills the views with the details of the selected track
     */
    private fun bindTrackInfo() {
        // When the key matches no track, the views keep their layout defaults.
        val track = MediaCounter.find(trackKey) ?: return
        val roundedLength =  UnitFormatter.formatDistanceRounded(track.length)
        requireView().findViewById<EditText>(ViewIds.trackName).setText(track.label)
        var infoText = "Name: ${track.name}"
        infoText += "\nLength: $roundedLength"
        infoText += "\nPoints: ${track.pointCount}"
        requireView().findViewById<TextView>(ViewIds.trackInfoText)?.text = infoText
        requireView().findViewById<ImageButton>(ViewIds.colorButton).setBackgroundColor(track.color)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_track_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindTrackInfo()
        // The same lookup is repeated here; if the track is missing, no button gets a listener at
        // all.
        val track = MediaCounter.find(trackKey) ?: return
        // to handle maximize
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)
        maximizeButton.setOnClickListener {
            sidebarListener?.onMaximize()
            // The icon is refreshed after each resize and once at setup, so it matches the
            // sidebar's current state.
            updateMaximizeIcon(requireView().findViewById(ViewIds.btnMaximize))
        }
        updateMaximizeIcon(maximizeButton)

        // to handle color change
        requireView().findViewById<ImageButton>(ViewIds.colorButton).setOnClickListener {
            ColorPickerDialog(context, track.color) {
                requireView().findViewById<ImageButton>(ViewIds.colorButton).setBackgroundColor(it)
                // The button shows the new color immediately; the color is then stored on the
                // track, saved, and pushed to the track layer so the line on the map matches.
                track.color = it
                track.save()
                AppUtils.mapLayer?.trackLayer?.updateTrack(track)
            }.show()
        }

        // to handle delete track
        requireView().findViewById<ImageButton>(ViewIds.deleteButton).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Delete Track")
                .setMessage("Do you really want to delete track \"${track.name}\"?")
                .setIcon(R.drawable.ic_warning_black_36dp)
                .setPositiveButton("Yes") { _, _ ->
                    track.delete()
                    AppUtils.mapLayer?.trackLayer?.removeTrack(trackKey)
                    // Clearing the recorder's current track when it is this key keeps the recorder
                    // from referring to a deleted track.
                    if(TrackRecorderService.getCurrentTrack()?.key == trackKey) {
                        TrackRecorderService.setCurrentTrack(null)
                    }
                    Toast.makeText(context, "Track Deleted", Toast.LENGTH_SHORT).show()
                    sidebarListener?.onMinimize()
                }
                .setNegativeButton("No", null).show()
        }
        // to handle back button
        requireView().findViewById<ImageButton>(ViewIds.backButton).setOnClickListener { sidebarListener?.onMinimize() }

        // save button actions
        requireView().findViewById<ImageButton>(ViewIds.saveButton).setOnClickListener {
            val trackName = requireView().findViewById<EditText>(ViewIds.trackName)

            // Saving only when the text differs from the stored label means pressing save with no
            // edit writes nothing and shows no toast.
            if(track.label != trackName?.text.toString()) {
                track.label = trackName?.text.toString()
                track.save()
                Toast.makeText(context, "Changes Updated", Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
