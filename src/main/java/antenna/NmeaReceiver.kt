/*
 * Listens for broadcasts from an external app that streams NMEA and feeds them into NmeaParser.
 * Start and NMEA broadcasts set NmeaParser.source to ExtApp, and a stop broadcast sets it back to
 * Internal. Each NMEA broadcast also sets the antenna offset and hands its sentences to the
 * parser.
 */
package antenna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import np.com.softwel.nwash_wq.App

object NmeaReceiver {
    private val receiver = ServiceIntentReceiver()
    var time = 0L
    /**
     * Reads and writes NmeaParser.antennaOffset directly and holds no value of its own.
     */
    var height : Double
        get() { return NmeaParser.antennaOffset }
        set(value) { NmeaParser.antennaOffset = value }

    fun register() {
        val filter = IntentFilter("com.android.example.USB_PERMISSION")
        filter.addAction("np.com.softwel.swmaps.SERVICE_START")
        filter.addAction("np.com.softwel.swmaps.SERVICE_STOP")
        filter.addAction("np.com.softwel.swmaps.NMEA_RECEIVED")

        // Exported so that broadcasts sent by other apps reach it; the USB permission action
        // matches no branch below and has no effect.
        ContextCompat.registerReceiver(App.AppContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    private class ServiceIntentReceiver :
            BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action =
                intent?.action ?: return

            when(action) {
                "np.com.softwel.swmaps.SERVICE_START" -> {
                    NmeaParser.source = AntennaType.ExtApp
                }
                "np.com.softwel.swmaps.SERVICE_STOP" -> {
                    NmeaParser.source = AntennaType.Internal
                }
                "np.com.softwel.swmaps.NMEA_RECEIVED" -> {
                    NmeaParser.source = AntennaType.ExtApp

                    // A broadcast without "nmea" still leaves the source at ExtApp. A missing
                    // "instrumentHt" resets the offset to 0.0, and a missing "time" sets time to
                    // 0.
                    val sentences = intent.getStringExtra("nmea") ?: return
                    height = intent.getDoubleExtra("instrumentHt", 0.0)
                    time = intent.getLongExtra("time", 0)

                    NmeaParser.antennaOffset = height;
                    NmeaParser.processSentence(AntennaType.ExtApp, sentences)
                }
            }
        }

    }
}
