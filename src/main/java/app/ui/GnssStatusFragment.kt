/*
 * Shows the current GNSS fix as text in a sidebar panel and forwards its minimize and maximize
 * buttons to the sidebar listener. The fragment registers with NmeaParser once its view exists and
 * unregisters when the view is destroyed. Each onReset callback schedules updateGnssStatus on the
 * UI thread, which reads NmeaParser's shared fields and fills the device and status text views.
 * Views are looked up through a cache that is emptied after the view hierarchy is torn down.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import antenna.AntennaType
import antenna.FixType
import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser
import app.storage.UnitFormatter
import app.storage.ViewIds
import geoid.GeoidManager
import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.GnssConnectionService
import java.text.DateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.TimeZone

class GnssStatusFragment : BaseMapFragment(), LocationListener {

    /**
     * Keyed by view id and holds views of the current hierarchy only, so it must be emptied when
     * that hierarchy is destroyed or stale views would be returned.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gnss_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        findCachedView(ViewIds.minimizeButton)!!.setOnClickListener { onMinimizeClick(it) }
        findCachedView(ViewIds.maximizeButton)!!.setOnClickListener { onMaximizeClick(it) }
        // Sets the icon for the current state at creation. onMaximizeClick refreshes it after
        // each toggle.
        updateMaximizeIcon(findCachedView(ViewIds.maximizeButton) as ImageButton)
        // Paired with removeListener in onDestroyView, so callbacks only arrive while views exist
        // to update.
        NmeaParser.addListener(this)
    }

    override fun onDestroyView() {
        NmeaParser.removeListener(this)
        super.onDestroyView()
        // Runs after super.onDestroyView so the next findCachedView looks up views from the new
        // hierarchy instead of returning destroyed ones.
        clearViews()
    }

    fun clearViews() {
        viewCache.clear()
    }

    // Looks up a view of the fragment by id and caches it until clearViews()
    fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // A missing root view or unknown id returns null without caching, so a later call
            // tries again.
            cached = getView()?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    /**
     * Only onReset refreshes the display; point and file callbacks are ignored.
     */
    override fun onPointChanged(point: GeoPoint) {}
    override fun onFileReceived(fileName: String, size: Long) {}

    override fun onReset() {
        // View changes are posted to the UI thread; when the fragment has no activity the refresh
        // is skipped.
        activity?.runOnUiThread { updateGnssStatus() }
    }

    private fun updateGnssStatus() {
        (findCachedView(ViewIds.deviceText) as TextView?)?.text = when (NmeaParser.source) {
            // Show the location source and device info
            AntennaType.Internal -> when (NmeaParser.networkFix) {
                true -> getString(R.string.device_internal_network_location)
                false -> getString(R.string.device_internal_gps)
            }

            AntennaType.External -> getString(
                R.string.device_external_gps,
                GnssConnectionService.gnssReceiver!!.connection.name,
                GnssConnectionService.gnssReceiver!!.model.name
            )

            // Reuses the external GPS string with a fixed label in both the connection and model
            // slots.
            AntennaType.ExtApp -> getString(
                R.string.device_external_gps, "External App", "External App"
            )
        }

        // No usable fix: show only the invalid state
        if (NmeaParser.fixType == FixType.Invalid) {
            (findCachedView(ViewIds.statusText) as TextView?)?.setText(R.string.fix_type_invalid)
            return
        }

        val cal = Calendar.getInstance()
        cal.timeInMillis = NmeaParser.lastFixTimestamp
        val dFormat = DateFormat.getDateInstance()
        val tFormat = DateFormat.getTimeInstance()
        // Both formatters use UTC, so the fix time is shown independent of the device time zone.
        dFormat.timeZone = TimeZone.getTimeZone("UTC")
        tFormat.timeZone = TimeZone.getTimeZone("UTC")

        // The two UTM parts are passed to the status string as element 1 before element 0.
        val utm = UnitFormatter.formatUtm(NmeaParser.latitude, NmeaParser.longitude)
        // For these four values, 0.0 is shown as "N/A" instead of a formatted distance.
        val latitudeError = NmeaParser.latitudeErrorStd
        val longitudeError = NmeaParser.longitudeErrorStd
        val vAccuracy = NmeaParser.verticalAccuracy
        val hAccuracy = NmeaParser.horizontalAccuracy

        // Fall back to the reported altitude when no geoid offset is available
        val orthometricHeight = GeoidManager.getOffset(
            NmeaParser.latitude, NmeaParser.longitude, NmeaParser.adjustedAltitude
        )
        // An exact 0.0 from getOffset counts as no offset, so e.g. a result of 0.0 shows
        // NmeaParser.altitude instead.
        val geoidAltitude = if (orthometricHeight == 0.0) NmeaParser.altitude else orthometricHeight

        (findCachedView(ViewIds.statusText) as TextView?)?.text = getString(
            R.string.gnss_status,
            dFormat.format(cal.time),
            tFormat.format(cal.time),
            UnitFormatter.formatAngle(NmeaParser.latitude),
            UnitFormatter.formatAngle(NmeaParser.longitude),
            utm[1],
            utm[0],
            UnitFormatter.formatLengthPrecise(NmeaParser.adjustedAltitude),
            UnitFormatter.formatLengthPrecise(geoidAltitude),
            NmeaParser.fixType,
            UnitFormatter.formatSpeed(NmeaParser.speed),
            NmeaParser.hdop.toString(),
            NmeaParser.vdop.toString(),
            NmeaParser.pdop.toString(),
            NmeaParser.satelliteCount.toString(),
            NmeaParser.countFixedSatellites().toString(),
            if (latitudeError == 0.0) "N/A" else UnitFormatter.formatDistance(latitudeError),
            if (longitudeError == 0.0) "N/A" else UnitFormatter.formatDistance(longitudeError),
            if (hAccuracy == 0.0) "N/A" else UnitFormatter.formatDistance(hAccuracy),
            if (vAccuracy == 0.0) "N/A" else UnitFormatter.formatDistance(vAccuracy)
        )
    }

    /**
     * Forwards the click to the sidebar listener, which must be set at this point.
     */
    private fun onMinimizeClick(view: View) {
        sidebarListener!!.onMinimize()
    }

    private fun onMaximizeClick(view: View) {
        sidebarListener?.onMaximize()
        updateMaximizeIcon(findCachedView(ViewIds.maximizeButton) as ImageButton)
    }

}
