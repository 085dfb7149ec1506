/*
 * Runs the track-recording panel, where the user sets the minimum distance, minimum accuracy,
 * interval, colour, name and description of a track, then starts, pauses and stops recording. All
 * recording state sits in TrackRecorderService's static accessors, which this fragment reads and
 * writes. onViewCreated wires the buttons and seek bars and registers a FixListener. It then shows
 * the locked recording form if a track is in progress, or the editable setup form otherwise. The
 * record button leads to startRecording, which saves a new MediaCounter and starts the service, or
 * to stopRecording, which finishes the track and discards it if it has one point or fewer. Every
 * form method calls requireView, so it may only run while the fragment's view exists.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import antenna.GeoPoint
import app.model.MediaCounter
import app.storage.AppUtils
import app.storage.UnitFormatter
import app.storage.ViewIds
import java.util.UUID
import listener.FixListener
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.tracking.TrackRecorderService
import ui.colorpicker.ColorPickerDialog

class RecordTrackFragment : BaseMapFragment() {

    /**
     * The distance bar is inverted: progress p stores 101 - p metres, so progress 91 gives 10m and
     * progress 100 gives 1m. Progress 0 stores Int.MAX_VALUE and shows "∞". Unlike the other two
     * bars, this one writes to the service even when fromUser is false, so setting progress in
     * code also stores the value again.
     */
    private val distanceListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Computed before the zero check and used only in the else branch.
            val value = 101 - progress

            if (progress == 0) {
                TrackRecorderService.setMinDist(Int.MAX_VALUE)
                view?.findViewById<TextView>(ViewIds.txtMinDistance)?.text =
                    "∞"
            } else {

                TrackRecorderService.setMinDist(value)
                view?.findViewById<TextView>(ViewIds.txtMinDistance)?.text =
                    "$value" + "m"
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * Progress is the accuracy in metres, one to one. Only user drags are sent to the service, but
     * the label also follows changes made in code, such as when a stored value is restored.
     */
    private val accuracyListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {


            if (fromUser) {
                TrackRecorderService.setMinAccuracy(progress)
            }

            view?.findViewById<TextView>(ViewIds.txtMinAccuracy)?.text =
                "$progress" + "m"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * The label shows the interval in seconds with a decimal: progress 2 becomes 500 ms and shows
     * "0.5s", and progress 5 becomes 3000 ms and shows "3.0s".
     */
    private val intervalListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            val intervalMs = progressToTime(progress)

            if (fromUser) {
                TrackRecorderService.setMinTime(intervalMs)
            }

            view?.findViewById<TextView>(ViewIds.txtInterval)?.text =
                "${intervalMs / 1000.0}" + "s"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_record_track, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both buttons forward to sidebarListener, which is inherited from BaseMapFragment and may
        // be null.
        view.findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClicked(it) }
        view.findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener { onMaximizeClicked(it) }

        // The checkbox is set from the stored value before its listener is attached, so this
        // initial assignment does not call setMoveMap.
        val follow = view.findViewById<CheckBox>(ViewIds.cbAutoFollow)
        follow.isChecked = TrackRecorderService.getMoveMap()

        view.findViewById<CheckBox>(ViewIds.cbAutoFollow).setOnCheckedChangeListener { button, isChecked ->
            this.onAutoFollowChanged(button, isChecked)
        }

        view.findViewById<ImageButton>(ViewIds.btnPause).setOnClickListener { onPauseClicked(it) }

        // The colour button's background doubles as a swatch for the current track colour.
        view.findViewById<ImageButton>(ViewIds.btnColor).setBackgroundColor(TrackRecorderService.getTrackColor())
        view.findViewById<ImageButton>(ViewIds.btnColor)
            .setOnClickListener { onColorButtonClicked(it) }

        // onFix and onSatelliteCount are the only callbacks that update the panel; a timeout is
        // ignored.
        val fixListener = object : FixListener {


            @SuppressLint("SetTextI18n")
            override fun onFix(loc: GeoPoint) {
                // Inside the anonymous object, the qualified this is needed to reach the
                // fragment's view; if the view is gone the text update is skipped.
                this@RecordTrackFragment.view?.findViewById<TextView>(ViewIds.txtAccuracy)?.text =
                    getString(R.string.accuracy) + UnitFormatter.formatLengthPrecise(loc.accuracy)
            }

            // Stats are refreshed when a satellite count arrives, through the map layer's activity
            // reference. If that reference is null or cleared, no refresh runs.
            // refreshRecordingStats needs a current track to be set.
            override fun onSatelliteCount(count: Int) {
                val activity = AppUtils.getMapLayer()?.activityRef?.get()

                // Stats views may only be touched on the UI thread
                activity?.runOnUiThread { refreshRecordingStats() }
            }

            override fun onTimeout() {}
        }

        TrackRecorderService.setPrimaryListener(fixListener)

        // Recording with no current track counts as not recording, which keeps showRecordingForm
        // from dereferencing a null track.
        if (TrackRecorderService.isRecording() && TrackRecorderService.getCurrentTrack() != null) {
            showRecordingForm()
        } else {
            resetForm()
        }

        view.findViewById<ImageButton>(ViewIds.btnRecord).setOnClickListener { onRecordButtonClicked(it) }


        // Listeners are attached before progress is set below, so restoring each bar also sets its
        // label. Only the distance listener writes back to the service here.
        view.findViewById<SeekBar>(ViewIds.seekMinAccuracy).setOnSeekBarChangeListener(accuracyListener)
        view.findViewById<SeekBar>(ViewIds.seekInterval).setOnSeekBarChangeListener(intervalListener)
        view.findViewById<SeekBar>(ViewIds.seekMinDistance).setOnSeekBarChangeListener(distanceListener)

        val distance = TrackRecorderService.getMinDist()
        // A stored distance of 20 gives progress 81. Int.MAX_VALUE, or any distance above 101,
        // gives a negative number that is clamped to 0 and shown as "∞". The distance listener
        // then stores Int.MAX_VALUE.
        view.findViewById<SeekBar>(ViewIds.seekMinDistance).progress = (101 - distance).coerceAtLeast(0)

        if (view.findViewById<SeekBar>(ViewIds.seekMinDistance).progress == 0) {
            view.findViewById<TextView>(ViewIds.txtMinDistance)?.text = "∞"
        } else {
            view.findViewById<TextView>(ViewIds.txtMinDistance)?.text = "${distance}m"
        }
        // Intervals that timeToProgress cannot represent exactly snap to a nearby step, while the
        // label below still shows the stored time.
        view.findViewById<SeekBar>(ViewIds.seekInterval).progress =
            timeToProgress(TrackRecorderService.getMinTime())
        view.findViewById<TextView>(ViewIds.txtInterval)
            ?.text = "${TrackRecorderService.getMinTime() / 1000.0}s"

        // The label reads back the seek bar's progress rather than the stored value, so it shows
        // whatever the SeekBar kept after clamping to its range.
        view.findViewById<SeekBar>(ViewIds.seekMinAccuracy).progress =
            TrackRecorderService.getMinAccuracy()
        view.findViewById<TextView>(ViewIds.txtMinAccuracy)?.text =
            "${view.findViewById<SeekBar>(ViewIds.seekMinAccuracy).progress}m"


        //Set default name
        val list = MediaCounter.all()
        // Picks the lowest free "Track n". Existing names "Track 1" and "Track 2" give "Track 3",
        // and "Track 1" with "Track 3" gives "Track 2".
        val names = list.map { it.name }
        var index = 1
        while (names.contains("Track $index")) {
            index++
        }

        val defaultName = "Track $index"

        // A recording in progress keeps its own name, filled in by showRecordingForm above.
        if (!TrackRecorderService.isRecording() || TrackRecorderService.getCurrentTrack() == null)
            // This must run after resetForm, which clears the name field.
            view.findViewById<EditText>(ViewIds.etName).setText(defaultName)
    }


    /**
     * This only writes the auto-follow setting to the service.
     */
    private fun onAutoFollowChanged(button: CompoundButton?, isChecked: Boolean) {
        TrackRecorderService.setMoveMap(isChecked)
    }


    private fun onPauseClicked(it: View?) {
        togglePause()
    }

    /**
     * The picker opens on the service's current colour and reports the choice to onColorChosen.
     */
    private fun onColorButtonClicked(it: View?) {
        val initialColor = TrackRecorderService.getTrackColor()

        ColorPickerDialog(
            requireNonNullContext(),
            initialColor,
            ::onColorChosen,
        ).show()
    }

    /**
     * Stores the colour for the next track and refreshes the swatch. The button is disabled while
     * recording, so this applies only before a track starts.
     */
    private fun onColorChosen(color: Int) {
        TrackRecorderService.setTrackColor(color)
        requireView().findViewById<ImageButton>(ViewIds.btnColor).setBackgroundColor(color)
    }

    /**
     * One button both starts and stops recording. Before starting, a name is rejected only if it
     * is exactly empty or if MediaCounter.findByName finds an existing track with it. A name of
     * only spaces passes.
     */
    private fun onRecordButtonClicked(view: View) {
        val isCurrentlyRecording = TrackRecorderService.isRecording()

        if (!isCurrentlyRecording) {
            val name = requireView().findViewById<EditText>(ViewIds.etName).text.toString()

            if (name == "") {
                Toast.makeText(requireNonNullContext(), "Enter a name", Toast.LENGTH_SHORT)
                    .show()
            } else if (MediaCounter.findByName(name) != null) {
                Toast.makeText(
                    requireNonNullContext(),
                    "Track with name \"$name\" already exists.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                startRecording()
            }
        } else {
            stopRecording()
        }
    }

    /**
     * Builds the track from a random UUID, the entered name and description, and the current
     * colour. It is made current and saved, and pause is cleared, all before the service intent is
     * sent. The form is then locked with showRecordingForm.
     */
    fun startRecording() {
        val syncId = UUID.randomUUID().toString()

        val name = requireView().findViewById<EditText>(ViewIds.etName)?.text.toString()
        val description = requireView().findViewById<EditText>(ViewIds.etDescription)?.text.toString()
        val color = TrackRecorderService.getTrackColor()
        TrackRecorderService.setCurrentTrack(MediaCounter(syncId, name, description, color))
        TrackRecorderService.getCurrentTrack()!!.save()
        TrackRecorderService.setPaused(false)
        val context = getContext()
        val intent = Intent(context, TrackRecorderService::class.java)

        // From API 26 (O) on, the service is started with startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent)
        } else {
            requireContext().startService(intent)
        }
        showRecordingForm()
    }


    /**
     * Requires a current track. A track with 0 or 1 points is removed from the map's track layer
     * by key and deleted before finishRecording runs. isEmpty is captured first so the closing
     * toast can report the outcome after the service stops and the form resets.
     */
    fun stopRecording() {
        val isEmpty = TrackRecorderService.getCurrentTrack()!!.pointCount <= 1

        if (isEmpty) {
            AppUtils.getMapLayer()?.trackLayer?.removeTrack(
                TrackRecorderService.getCurrentTrack()!!.key
            )
            TrackRecorderService.getCurrentTrack()!!.delete()
        }

        TrackRecorderService.finishRecording()

        requireActivity().stopService(
            Intent(requireNonNullContext(), TrackRecorderService::class.java)
        )

        resetForm()

        if (!isEmpty) {
            Toast.makeText(requireNonNullContext(), "Track recorded", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireNonNullContext(), "Recording Cancelled", Toast.LENGTH_SHORT)
                .show()
        }

    }


    /**
     * Requires a current track. It shows the point count and the track length, formatted and
     * rounded by UnitFormatter, through string placeholders. When the view is gone, the text
     * updates are skipped.
     */
    fun refreshRecordingStats() {
        // Update point count
        view?.findViewById<TextView>(ViewIds.txtRecordingStatus)?.text =
            getResources().getString(
                R.string.recording_placeholder,
                TrackRecorderService.getCurrentTrack()!!.pointCount
            )

        // Update distance
        val track = TrackRecorderService.getCurrentTrack()!!
        val recordingLength = UnitFormatter.formatDistanceRounded(track.length)
        view?.findViewById<TextView>(ViewIds.txtLength)?.text =
            getResources().getString(R.string.length_placeholder, recordingLength)
    }

    /**
     * Returns the panel to setup mode by clearing the fields, hiding the stats and pause button,
     * showing the record icon and re-enabling every input. The pause icon is not reset here.
     */
    fun resetForm() {
        val nameField = requireView().findViewById<EditText>(ViewIds.etName)
        nameField.setText("")

        val descField = requireView().findViewById<EditText>(ViewIds.etDescription)
        descField.setText("")

        requireView().findViewById<RelativeLayout>(ViewIds.layoutRecording).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnPause).visibility = View.INVISIBLE

        val recordButton = requireView().findViewById<ImageButton>(ViewIds.btnRecord)
        recordButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireNonNullContext(),
                R.drawable.ic_record_black_36dp
            )
        )

        requireView().findViewById<EditText>(ViewIds.etDescription).isEnabled = true
        requireView().findViewById<EditText>(ViewIds.etName).isEnabled = true
        requireView().findViewById<ImageButton>(ViewIds.btnColor).isEnabled = true
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).isEnabled = true
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).isEnabled = true
        requireView().findViewById<SeekBar>(ViewIds.seekMinAccuracy).isEnabled = true
    }

    /**
     * Switches the panel to recording mode. It requires a current track and fills the name, the
     * description (from label) and the colour from that track. All inputs are disabled. Disabled
     * bars still fire onProgressChanged when progress is set below, with fromUser false.
     */
    @SuppressLint("SetTextI18n")
    fun showRecordingForm() {
        requireView().findViewById<RelativeLayout>(ViewIds.layoutRecording).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnPause).visibility = View.VISIBLE
        refreshRecordingStats()

        val stop = requireView().findViewById<ImageButton>(ViewIds.btnRecord)
        stop.setImageDrawable(
            ContextCompat.getDrawable(
                requireNonNullContext(),
                R.drawable.ic_stop_black_36dp
            )
        )

        val name = requireView().findViewById<EditText>(ViewIds.etName)
        name.setText(TrackRecorderService.getCurrentTrack()!!.name)

        val description = requireView().findViewById<EditText>(ViewIds.etDescription)
        description.setText(TrackRecorderService.getCurrentTrack()!!.label)

        requireView().findViewById<ImageButton>(ViewIds.btnColor)
            .setBackgroundColor(TrackRecorderService.getCurrentTrack()!!.color)

        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).isEnabled = false
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).isEnabled = false
        requireView().findViewById<SeekBar>(ViewIds.seekMinAccuracy).isEnabled = false
        requireView().findViewById<EditText>(ViewIds.etDescription).isEnabled = false
        requireView().findViewById<EditText>(ViewIds.etName).isEnabled = false
        requireView().findViewById<ImageButton>(ViewIds.btnColor).isEnabled = false

        // Distance seekbar
        if (TrackRecorderService.getMinDist() == Int.MAX_VALUE) {
            requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).progress = 0
            requireView().findViewById<TextView>(ViewIds.txtMinDistance)?.text = "∞"
        } else {
            requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).progress =
                101 - TrackRecorderService.getMinDist()
            requireView().findViewById<TextView>(ViewIds.txtMinDistance)?.text = "${TrackRecorderService.getMinDist()}m"
        }

        // Interval seekbar
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).progress = timeToProgress(TrackRecorderService.getMinTime())
        requireView().findViewById<TextView>(ViewIds.txtInterval)
            ?.text = "${TrackRecorderService.getMinTime() / 1000.0}s"

        // Accuracy seekbar
        requireView().findViewById<SeekBar>(ViewIds.seekMinAccuracy).progress =
            TrackRecorderService.getMinAccuracy()
        requireView().findViewById<TextView>(ViewIds.txtMinAccuracy)?.text =
            "${requireView().findViewById<SeekBar>(ViewIds.seekMinAccuracy).progress}m"


    }

    /**
     * Inverse of progressToTime. 100, 200 and 500 ms map to 0, 1 and 2. Other times map to 2 plus
     * whole seconds, so 1000 gives 3 and 3000 gives 5. Integer division rounds down, so 1500 also
     * gives 3, and 0 gives 2, which reads back as 500 ms.
     */
    fun timeToProgress(timeMs: Int): Int {
        return when (timeMs) {
            100 -> 0
            200 -> 1
            500 -> 2
            else -> 2 + timeMs / 1000
        }
    }

    /**
     * The first three steps are sub-second and each later step adds one second: progress 3 gives
     * 1000 ms and 10 gives 8000 ms.
     */
    fun progressToTime(progress: Int): Int {
        return when (progress) {
            0 -> 100
            1 -> 200
            2 -> 500
            else -> (progress - 2) * 1000
        }
    }

    /**
     * Delegates to requireContext, which throws IllegalStateException when the fragment is not
     * attached.
     */
    fun requireNonNullContext(): Context {
        return requireContext()
    }

    /**
     * Requires a current track. The button shows the action the next tap performs: the pause icon
     * while running and the play icon while paused. The status line switches between the recording
     * and paused placeholders, each with the point count.
     */
    fun togglePause() {
        if (TrackRecorderService.isPaused()) {
            TrackRecorderService.setPaused(false)
            requireView().findViewById<ImageButton>(ViewIds.btnPause).setImageDrawable(
                ContextCompat.getDrawable(
                    requireNonNullContext(),
                    R.drawable.ic_pause_black_36dp
                )
            )
            view?.findViewById<TextView>(ViewIds.txtRecordingStatus)?.text =
                getResources().getString(
                    R.string.recording_placeholder,
                    TrackRecorderService.getCurrentTrack()!!.pointCount
                )
        } else {
            TrackRecorderService.setPaused(true)
            requireView().findViewById<ImageButton>(ViewIds.btnPause).setImageDrawable(
                ContextCompat.getDrawable(
                    requireNonNullContext(),
                    R.drawable.ic_play_arrow_black_36dp
                )
            )
            view?.findViewById<TextView>(ViewIds.txtRecordingStatus)?.text =
                getResources().getString(
                    R.string.paused_placeholder,
                    TrackRecorderService.getCurrentTrack()!!.pointCount
                )

        }
    }


    /**
     * Does nothing when no sidebarListener is set.
     */
    private fun onCloseClicked(view: View) {
        sidebarListener?.let {

            it.onMinimize()
        }
    }

    /**
     * The icon is refreshed even when no sidebarListener is set.
     */
    private fun onMaximizeClicked(view: View) {

        sidebarListener?.let {

            it.onMaximize()
        }

        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.btnMaximize)

        updateMaximizeIcon(maximizeButton)

    }


}
