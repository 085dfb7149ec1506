/*
 * Shows a sky plot panel that redraws whenever the NMEA parser reports a reset or a new position.
 * It registers with the parser once its view exists and unregisters on detach. Parser callbacks
 * move onto the UI thread before refreshing the plot view. Maximize and close buttons forward to
 * the sidebar listener, and views are looked up through a cache that is emptied with the view.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import antenna.GeoPoint
import antenna.LocationListener
import antenna.NmeaParser

import app.storage.ViewIds

import np.com.softwel.nwash_wq.R
import np.com.softwel.nwash_wq.gps.Skyplot

class SkyplotFragment : BaseMapFragment(),
    LocationListener {
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_skyplot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedViewById(ViewIds.btnMaximize) as ImageButton)
            .setOnClickListener { onMaximizeClicked(it) }
        updateMaximizeIcon(findCachedViewById(ViewIds.btnMaximize) as ImageButton)
        (findCachedViewById(ViewIds.btnClose) as ImageButton)
            .setOnClickListener { onCloseClicked(it) }
        // Callbacks may arrive at any time until onDetach removes the listener. While there is no
        // view, lookups return null and refreshes are skipped.
        NmeaParser.addListener(this)
    }

    /**
     * This and onSkyplotUpdate both just redraw the plot, and the safe cast skips the redraw when
     * the view is gone.
     */
    private fun onSkyplotReset() {
        (findCachedViewById(ViewIds.skyplot) as Skyplot?)?.refresh()
    }

    private fun onSkyplotUpdate() {
        (findCachedViewById(ViewIds.skyplot) as Skyplot?)?.refresh()
    }

    private fun onMaximizeClicked(view: View) {
        sidebarListener?.onMaximize()
        updateMaximizeIcon(findCachedViewById(ViewIds.btnMaximize) as ImageButton)
    }

    private fun onCloseClicked(view: View) {
        // The !! throws if no sidebar listener is set, whereas the maximize path skips a null one.
        sidebarListener!!.onMinimize()
    }

    override fun onReset() {
        // Parser callbacks are posted to the UI thread before the view is touched, and nothing
        // happens when there is no activity.
        activity?.runOnUiThread { onSkyplotUpdate() }
    }

    override fun onPointChanged(geoPoint: GeoPoint) {
        activity?.runOnUiThread { onSkyplotReset() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so lookups after a view rebuild find the new views rather than the destroyed
        // ones.
        clearFindViewByIdCache()
    }

    override fun onDetach() {
        NmeaParser.removeListener(this)
        super.onDetach()
    }

    /**
     * File notifications from the parser are ignored by this panel.
     */
    override fun onFileReceived(fileName: String, fileSize: Long) {
    }

    fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    // Looks up a view by id, remembering hits until the cache is cleared.
    fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        // A miss is not cached, so the id is searched again on the next call.
        viewCache[id] = found
        return found
    }

}
