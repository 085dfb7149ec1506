package antenna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import np.com.softwel.nwash_wq.App

object NmeaReceiver {
    private val receiver = ServiceIntentReceiver()
    var time = 0L
    var height : Double
        get() { return NmeaParser.instance.antennaOffset }
        set(value) { NmeaParser.instance.antennaOffset = value }

    fun register() {
        val filter = IntentFilter("com.android.example.USB_PERMISSION")
        filter.addAction("np.com.softwel.swmaps.SERVICE_START")
        filter.addAction("np.com.softwel.swmaps.SERVICE_STOP")
        filter.addAction("np.com.softwel.swmaps.NMEA_RECEIVED")

        App.appContext.registerReceiver(receiver, filter)
    }

    private class ServiceIntentReceiver :
            BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action =
                intent?.action ?: return

            when(action) {
                "np.com.softwel.swmaps.SERVICE_START" -> {
                    NmeaParser.instance.source = AntennaType.ExtApp
                }
                "np.com.softwel.swmaps.SERVICE_STOP" -> {
                    NmeaParser.instance.source = AntennaType.Internal
                }
                "np.com.softwel.swmaps.NMEA_RECEIVED" -> {
                    NmeaParser.instance.source = AntennaType.ExtApp

                    val sentences = intent.getStringExtra("nmea") ?: return
                    height = intent.getDoubleExtra("instrumentHt", 0.0)
                    time = intent.getLongExtra("time", 0)

                    NmeaParser.instance.antennaOffset = height;
                    NmeaParser.instance.processSentence(AntennaType.ExtApp, sentences)
                }
            }
        }

    }
}
