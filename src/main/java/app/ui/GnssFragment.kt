/*
 * Shows a sidebar panel that reports and controls SD card recording on a connected GNSS receiver,
 * and lets the user pick which satellite systems it tracks. When the view is created, the panel
 * registers with NmeaParser and sends "REC_STATE" if GnssConnectionService reports a connection;
 * otherwise it collapses itself. Status reaches the panel through onFileReceived, which rewrites
 * the file label and the record button text. Button taps send commands through the receiver's
 * commandHandler. The listener added in onViewCreated is removed in onDestroyView, so each view
 * lifetime adds and removes the fragment once.
 */
package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.storage.UnitFormatter
import app.storage.ViewIds
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService

class GnssFragment : BaseMapFragment(), LocationListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The container supplies layout parameters; false leaves attaching the view to the
        // fragment manager.
        return inflater.inflate(R.layout.fragment_ssage_gnss, container, false)
    }


    override fun onDestroyView() {
        NmeaParser.removeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The icon is refreshed after onMaximize runs, so it shows the state the sidebar has just
        // switched to.
        requireView().findViewById<ImageButton>(ViewIds.btn_maximize).setOnClickListener {
            sidebarListener?.onMaximize()
            val btn = requireView().findViewById<ImageButton>(ViewIds.btn_maximize)
            updateMaximizeIcon(btn)
        }

        // The icon is also set once here, so it matches the current state before any tap.
        val btn = requireView().findViewById<ImageButton>(ViewIds.btn_maximize)
        updateMaximizeIcon(btn)

        requireView().findViewById<ImageButton>(ViewIds.btn_minimize).setOnClickListener {
            sidebarListener!!.onMinimize()
        }

        // The button starts in the "start" state and keeps it until a REC_STATE reply reports
        // otherwise.
        requireView().findViewById<Button>(ViewIds.btn_sd_card).setText(R.string.start_sd_card_recording)
        if(GnssConnectionService.isConnected){
            NmeaParser.addListener(this)
            // This relies on gnssReceiver being non-null whenever isConnected is true.
            GnssConnectionService.gnssReceiver!!.commandHandler().sendCommand("REC_STATE")
        } else {
            sidebarListener!!.onMinimize()
        }

        // Toggles SD card recording depending on the receiver's current recording state
        requireView().findViewById<Button>(ViewIds.btn_sd_card).setOnClickListener {
            // Recording counts as active for any mode other than blank or "OFF". For example, ""
            // or "OFF" sends REC_ON, and any other value sends REC_OFF.
            if (!NmeaParser.receiverMode.isBlank() && NmeaParser.receiverMode != "OFF") {
            GnssConnectionService.gnssReceiver!!.commandHandler().sendCommand("REC_OFF")
            }else{
                GnssConnectionService.gnssReceiver!!.commandHandler().sendCommand("REC_ON")
            }
        }

        requireView().findViewById<Button>(ViewIds.btn_gnss_system).setOnClickListener {


            val options = arrayOf(getString(R.string.gps_gal_qzs_bds), getString(R.string.gps_gal_qzs_glo))
            // Using the Builder pattern
            val builder = AlertDialog.Builder(requireActivity())
            // The index of the tapped item picks the command: 0 (first option) sends GNSS_BDS and
            // 1 sends GNSS_GLO.
            builder.setItems(options) { dialog, which ->
                when (which) {
                    0 -> GnssConnectionService.gnssReceiver!!.commandHandler().sendCommand("GNSS_BDS")
                    1 -> GnssConnectionService.gnssReceiver!!.commandHandler().sendCommand("GNSS_GLO")
                }
            }
            val dialog = builder.create()
            dialog.show()
        }

    }

    override fun onPointChanged(point: GeoPoint) {

    }

    override fun onReset() {

    }


    /**
     * The lint warning is suppressed because the label below joins a hard-coded "Recording:" with
     * the file name and size.
     */
    @SuppressLint("SetTextI18n")
    override fun onFileReceived(fileName: String, fileSize: Long) {
        // Updates are posted to the UI thread. If the fragment has no activity, or no view by the
        // time the update runs, the update is dropped.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            // fileName also carries status: "OFF" and "ERROR" are checked first. ERROR leaves the
            // button showing stop, because recording may still be on.
            if (fileName == "OFF") {
                requireView().findViewById<TextView>(ViewIds.sd_file).setText(getString(R.string.not_recording_sd_card))
                requireView().findViewById<Button>(ViewIds.btn_sd_card).setText(R.string.start_sd_card_recording)
            } else if (fileName == "ERROR") {
                requireView().findViewById<TextView>(ViewIds.sd_file).setText(getString(R.string.file_recording_error))
                requireView().findViewById<Button>(ViewIds.btn_sd_card).setText(R.string.stop_sd_card_recording)
            } else {
                // Every slash is removed, not only a leading one; "/logs/a.ubx" becomes
                // "logsa.ubx".
                val fileNameFormatted = fileName.replace("/","")
                val fileSizeFormatted = UnitFormatter.formatFileSize(fileSize)
                requireView().findViewById<TextView>(ViewIds.sd_file).setText("Recording: ${fileNameFormatted} (${fileSizeFormatted})")
                requireView().findViewById<Button>(ViewIds.btn_sd_card).setText(R.string.stop_sd_card_recording)
            }
        }
    }


}
