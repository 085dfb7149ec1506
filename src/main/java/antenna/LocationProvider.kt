/*
 * Registers for the platform's location and NMEA updates on the main looper and forwards them to
 * NmeaParser, keeping the last fix and its accuracies. initialize must run first to obtain the
 * LocationManager; until then start and stop do nothing. The running flag keeps start from
 * registering twice, and stop clears it so a later start registers again.
 */
package antenna

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import np.com.softwel.nwash_wq.App

/**
 * The phone's own GPS (and network location) through LocationManager. While NmeaParser's source is
 * Internal, each fix goes to NmeaParser.onLocation and each NMEA sentence (satellites) to
 * NmeaParser.processSentence.
 */
object LocationProvider {
    private var manager: LocationManager? = null
    private var running = false

    var lastLocation: Location? = null
        private set

    /** Horizontal accuracy of the last fix in metres. */
    var horizontalAccuracy = 0.0
        private set

    /** Vertical accuracy of the last fix in metres. */
    var verticalAccuracy = 0.0
        private set

    private val listener = android.location.LocationListener { loc -> onLocation(loc) }

    private val nmeaListener = OnNmeaMessageListener { message, _ ->
        NmeaParser.processSentence(AntennaType.Internal, message)
    }

    fun initialize() {
        // Removes any earlier registration from the old manager before it is replaced, so no
        // listeners are left on it.
        stop()
        // The as? cast leaves manager null when the service is not a LocationManager, and start
        // and stop then return at once.
        manager = App.AppContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (NmeaParser.source == AntennaType.Internal) start()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        val lm = manager ?: return
        if (running) return
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // A SecurityException, such as one from missing location permission, is caught per
            // provider, so one failing provider does not stop the other from being tried.
            try {
                if (lm.allProviders.contains(provider)) {
                    // Updates every 1000 ms with no minimum distance, delivered on the main
                    // thread; GPS and network both feed the same listener.
                    lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
                    // The last known location only seeds lastLocation when nothing is stored yet,
                    // so the first provider that has one wins.
                    lm.getLastKnownLocation(provider)?.let { if (lastLocation == null) lastLocation = it }
                }
            } catch (ex: SecurityException) {
                ex.printStackTrace()
            }
        }
        try {
            // NMEA listener registration exists only from API 24 (N); on older versions only fixes
            // are delivered, without satellite sentences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                lm.addNmeaListener(nmeaListener, Handler(Looper.getMainLooper()))
        } catch (ex: SecurityException) {
            ex.printStackTrace()
        }
        // Set even if every request above failed, so start is not retried until stop is called.
        running = true
    }

    fun stop() {
        val lm = manager ?: return
        lm.removeUpdates(listener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) lm.removeNmeaListener(nmeaListener)
        running = false
    }

    private fun onLocation(loc: Location) {
        lastLocation = loc
        // Accuracies read 0 when the fix has none; vertical accuracy also needs API 26 (O).
        horizontalAccuracy = if (loc.hasAccuracy()) loc.accuracy.toDouble() else 0.0
        verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy())
            loc.verticalAccuracyMeters.toDouble() else 0.0
        NmeaParser.onLocation(loc)
    }
}
