/*
 * Records microphone audio into a file in the photos folder and gives the file name to a listener
 * when the user stops. onCreateDialog builds the dialog and prepares the MediaRecorder before
 * anything is shown. The first press of the positive button starts recording and a once-a-second
 * timer that shows elapsed time. The second press stops and releases the recorder, notifies the
 * listener and dismisses. While recording, back, touch-outside and Cancel do nothing, so Stop is
 * the way out short of the fragment being destroyed, where onDestroy frees the timer and recorder.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import app.storage.getPhotosFolder
import np.com.softwel.nwash_wq.R
import app.project.ProjectDb

class AudioRecorderDialog : DialogFragment() {

    /**
     * Assigned at the start of startRecording; onDestroy checks isInitialized because the fragment
     * can be destroyed before a dialog was ever created.
     */
    lateinit var recorder: MediaRecorder
    /**
     * Only the bare name, not the full path in the photos folder, and that bare name is what the
     * listener receives.
     */
    lateinit var filename: String
    lateinit var btnRecord : Button
    private var listener: RecordingListener? = null

    private var recording = false

    private var statusView: TextView? = null

    private val handler = Handler()
    /**
     * A cancelled Timer cannot be scheduled again; it is only scheduled once here because Stop
     * also dismisses the dialog.
     */
    private val timer = Timer()
    private var startTime : Long = 0
    var segmentTime : Long = 0
    var savedTime : Long = 0
        private set
    var elapsedTime : Long = 0

    /**
     * Builds "<projectName>_<yyyyMMdd_HHmmssSSS>.mp3"; the milliseconds keep two recordings
     * started in the same second apart. ProjectDb.current!! throws NullPointerException if no
     * project is current.
     */
    private fun generateFilename(): String {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyyMMdd_HHmmssSSS")
        val suffix = format.format(now)
        val dbInstance = ProjectDb.current!!
        val name = dbInstance.projectName + "_" + suffix
        return "$name.mp3"
    }


    /**
     * MediaRecorder needs the source, then the output format, before the file and encoder, with
     * prepare last; a wrong order throws IllegalStateException. The recorder is left prepared but
     * not started, so toggleRecording only has to call start().
     */
    @Throws(IOException::class)
    private fun startRecording() {
        recorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

        filename = generateFilename()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setOutputFile(File) is only available from API 26
            recorder.setOutputFile(File(getPhotosFolder(), filename))
        } else {
            recorder.setOutputFile(File(getPhotosFolder(), filename).absolutePath)
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.prepare()
    }

    fun setListener(lis: RecordingListener) {
        listener = lis
    }

    /**
     * Runs from the show listener because AlertDialog buttons exist only once the dialog is shown.
     * Replacing their click listeners stops AlertDialog from dismissing on every click, so each
     * button decides for itself.
     */
    private fun setupButtons(dlg: AlertDialog, fragment: AudioRecorderDialog, di: DialogInterface) {
        val btnCancel = dlg.getButton(Dialog.BUTTON_NEGATIVE)
        btnRecord = dlg.getButton(Dialog.BUTTON_POSITIVE)
        btnCancel.setOnClickListener { onCancelClicked(fragment, dlg, it) }
        btnRecord.setOnClickListener { onRecordClicked(fragment, it) }
    }

    private fun onCancelClicked(fragment: AudioRecorderDialog, dlg: AlertDialog, view: View) {
        if (fragment.recording) {
            return
        }
        dlg.dismiss()
    }

    private fun onRecordClicked(fragment: AudioRecorderDialog, view: View) {
        fragment.toggleRecording()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val body = requireActivity().layoutInflater.inflate(R.layout.dialog_audio_recorder, null)
        statusView = body.findViewById(R.id.lblRecordStatus)
        statusView!!.setText(R.string.record_help)

        val dlgBuilder = AlertDialog.Builder(requireContext())
        dlgBuilder.setView(body)
        dlgBuilder.setTitle(R.string.sound_recorder)
        // The null listeners are placeholders; setupButtons installs the real handlers after show.
        dlgBuilder.setNegativeButton(R.string.cancel, null)
        dlgBuilder.setPositiveButton(R.string.record, null)

        val dlg = dlgBuilder.create()

        try {
            startRecording()
        } catch (ex: IOException) {
            ex.printStackTrace()
            Toast.makeText(context, "Audio recording not supported on this device.", Toast.LENGTH_SHORT).show()
            // The dialog is not shown yet, so the fragment is dismissed, which keeps it from showing.
            dismiss()
        }

        setRetainInstance(false)


        dlg.setOnShowListener { setupButtons(dlg, this, it) }

        return dlg
    }


    fun toggleRecording() {
        if (!recording) {
            recorder.start()
            statusView!!.setText(R.string.recording)
            // Blocks dismissal by back or an outside touch so recording cannot be abandoned
            // without stopping.
            isCancelable = false
            recording = true
            btnRecord.text = "Stop"

            // uptimeMillis does not jump when the wall clock is changed, so the elapsed time stays
            // steady.
            startTime = SystemClock.uptimeMillis()

            // The first tick runs at once (delay 0), then every 1000 ms on the timer's own thread.
            // Each tick posts the UI update to the main thread and is dropped when the fragment
            // has no activity.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        updateElapsedDisplay(this@AudioRecorderDialog, this)
                    }
                }
            }, 0, 1000)
        }
        else {
            // The timer is cancelled before stopping so no tick updates the label after recording
            // ends. The name is reported only after stop() has finished the file.
            timer.cancel()
            recorder.stop()
            recorder.release()
            listener?.onRecordingSaved(filename)
            dismiss()
        }
    }

    // Cancel, back or the screen going away leave the recorder and the timer thread; both are
    // freed here. A second release after Stop does nothing.
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        if (::recorder.isInitialized) recorder.release()
    }

    private fun updateElapsedDisplay(fragment: AudioRecorderDialog, task: TimerTask) {
        // Example: 125400 ms since start gives 125 whole seconds, so 2 minutes and 5 seconds are
        // shown.
        fragment.segmentTime = SystemClock.uptimeMillis() - fragment.startTime
        fragment.elapsedTime = fragment.savedTime + fragment.segmentTime
        val elapsed = (fragment.elapsedTime / 1000).toInt()
        val minutes = elapsed / 60
        val seconds = elapsed % 60
        // A tick can arrive after the fragment is detached, so the label is only updated while a
        // context and view exist.
        if (fragment.context != null && fragment.statusView != null) {
            fragment.statusView!!.text = fragment.requireContext().resources.getString(R.string.recording_time,minutes ,seconds)
        }
    }


    public interface RecordingListener {
        fun onRecordingSaved(path: String)
    }


}
