/*
 * On each provider change it asks LocationManager for the GPS state itself. A change to any
 * provider, network included, therefore calls start or stop to match the current GPS state.
 */
package np.com.softwel.nwash_wq

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import antenna.LocationProvider

/**
 * Follows the device's location switch (PROVIDERS_CHANGED): when GPS is turned on again the
 * internal location updates restart; when it is turned off they stop.
 */
class GpsProviderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts that reach the receiver are ignored.
        if (intent.action != LocationManager.PROVIDERS_CHANGED_ACTION) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationProvider.start()
        } else {
            LocationProvider.stop()
        }
    }
}
