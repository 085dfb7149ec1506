/*
 * Records a GPS track into a MediaCounter from position fixes inside a foreground service, with
 * pause support and persistent track settings. NmeaParser calls onPointChanged, which filters each
 * fix through acceptPoint. While recording and not paused, the fix is appended to currentTrack,
 * and the notification and the map's track layer are refreshed. The fix then goes to the listeners
 * on the activity's UI thread. The companion object keeps the shared state (current track,
 * recording and paused flags, last position, speed and bearing) and wraps the preferences for map
 * following, filter thresholds and track colour. setCurrentTrack has to be called before the
 * service starts, since onStartCommand turns recording on only when a track is present.
 */
package np.com.softwel.nwash_wq.tracking

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat

import antenna.GeoPoint
import antenna.HeadingSensor
import antenna.HeadingSensorHolder
import antenna.LocationListener
import antenna.NmeaParser

import app.model.MediaCounter

import listener.FixListener

import app.storage.AppUtils
import app.storage.Config

import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

import app.geo.LatLng

/**
 * Uses notification id 8, apart from the 7 used by TrackFeatureService, so both services can show
 * their foreground notifications at once.
 */
class TrackRecorderService : Service(), LocationListener, HeadingSensor.BearingListener {
    companion object {
        private var primaryListener: FixListener? = null
        private var secondaryListener: FixListener? = null

        private var recording = false
        private var paused = false
        /**
         * When true, accepted fixes go straight to the listeners and nothing is appended to the
         * track.
         */
        private var passThrough = false

        private var lastLatLng: LatLng? = null
        private var lastSpeed = 0f
        private var lastBearing = 0f
        /**
         * Written through setBearing by the heading callbacks of both this service and
         * TrackFeatureService.
         */
        private var bearing = 0f

        private var hasHeading = false

        private var currentTrack: MediaCounter? = null

        private fun notifyListeners(loc: GeoPoint) {
            primaryListener?.onFix(loc)
            secondaryListener?.onFix(loc)

        }

        /**
         * Runs on the UI thread from onPointChanged. The point count travels to the listeners
         * through onSatelliteCount, and currentTrack!! relies on a track being set, which the
         * caller has just used.
         */
        private fun updateTrackView(pc: Int) {
            secondaryListener?.onSatelliteCount(pc)
            primaryListener?.onSatelliteCount(pc)
            AppUtils.getMapLayer()?.trackLayer?.updateTrack(currentTrack!!)
            centerOnTrack(false)
        }

        /**
         * Zoom 18 is used only for the initial centering; later moves keep the map's current zoom
         * from cadControl.
         */
        private fun moveMapTo(init: Boolean, latLng: LatLng) {
            var zoom = 18f
            if (! init) {
                AppUtils.getMapLayer()?.let { mw ->
                    mw.cadControl.let {
                        it.mapZoomLevelF
                    }?.also {
                        zoom = it
                    }
                }
            }
            AppUtils.getMapLayer()?.moveCamera(latLng, zoom)
        }

        /**
         * Turns recording off and sends onTimeout to both listeners; it does nothing when
         * recording is already off.
         */
        fun stopPassThrough() {
            if (isRecording()) {
                setRecording(false)
                primaryListener?.onTimeout()
                secondaryListener?.onTimeout()
            }
        }

        fun centerOnTrack(init: Boolean) {
            // Reads TRACK_MOVE_MAP on every call, so changing the setting takes effect on the next
            // fix or bearing.
            if (! getMoveMap()) return
            var ll = lastLatLng ?: return
            // Returns early when the map layer, its activity reference or the activity is gone;
            // otherwise the camera move runs on the UI thread.
            AppUtils.getMapLayer()?.let { mw ->
                if (mw.activityRef == null) return
                mw.activityRef?.let { actRef ->
                    if (actRef.get() == null) return
                    actRef.get()?.let {
                        it.runOnUiThread {
                            moveMapTo(init, ll)
                        }
                    }
                } ?: return
            } ?: return
        }

        fun getSecondaryListener(): FixListener? {
            return secondaryListener
        }

        fun getCurrentTrack(): MediaCounter? {
            return currentTrack
        }
        fun setCurrentTrack(ct: MediaCounter?) {
            currentTrack = ct
        }

        fun getPrimaryListener(): FixListener? {
            return primaryListener
        }

        fun getHasHeading() = hasHeading

        fun getMoveMap(): Boolean {
            // Defaults to true, so the map follows the track until following is switched off.
            return AppUtils.getDefaultPreferences().getBoolean("TRACK_MOVE_MAP", true)
        }

        fun setMoveMap(move: Boolean) {
            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously; the same holds for the other setters here.
            AppUtils.getDefaultPreferences().edit().putBoolean("TRACK_MOVE_MAP", move).apply()
        }

        /**
         * TrackFeatureService reads the same TRACK_MIN_ACCURACY, TRACK_MIN_DIST and TRACK_MIN_TIME
         * keys, so these setters govern the filters of both services.
         */
        fun getMinAccuracy(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_ACCURACY", Int.MAX_VALUE)
        }
        fun setMinAccuracy(value: Int) {
            AppUtils.getDefaultPreferences().edit().putInt("TRACK_MIN_ACCURACY", value).apply()
        }

        fun getMinDist(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_DIST", 2)
        }
        fun setMinDist(value: Int) {
            AppUtils.getDefaultPreferences().edit().putInt("TRACK_MIN_DIST", value).apply()
        }

        fun getMinTime(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_TIME", 2000)
        }
        fun setMinTime(value: Int) {
            AppUtils.getDefaultPreferences().edit().putInt("TRACK_MIN_TIME", value).apply()
        }

        fun isPassThrough(): Boolean {
            return passThrough
        }
        fun setPassThrough(value: Boolean) {
            passThrough = value
        }

        fun getLastLatLng(): LatLng? {
            return lastLatLng
        }

        fun getLastSpeed(): Float {
            return lastSpeed
        }

        fun getTrackColor(): Int {
            // Red is used until a colour has been saved with setTrackColor.
            return AppUtils.getDefaultPreferences().getInt("TRACK_COLOR", Color.RED)
        }

        fun setTrackColor(color: Int) {
            AppUtils.getDefaultPreferences().edit().putInt("TRACK_COLOR", color).apply()
        }

        /**
         * True only after hasHeading has latched and lastSpeed is under 0.5.
         */
        fun isStationary(): Boolean {
            return (getHasHeading()) && getLastSpeed() < 0.5f
        }
        fun isRecording(): Boolean {
            return recording
        }
        fun setRecording(value: Boolean) {
            recording = value
        }

        /**
         * While paused, fixes still reach the listeners but are not added to the current track.
         */
        fun isPaused(): Boolean {
            return paused
        }
        fun setPaused(value: Boolean) {
            paused = value
        }

        /**
         * Ends the recording of the current track. Its points are already stored, one by one, as
         * they are added.
         */
        fun finishRecording() {
            recording = false
            // Clearing paused as well means the next recording starts unpaused.
            paused = false
        }

        fun setBearing(value: Float) {
            bearing = value
        }

        fun setPrimaryListener(pl: FixListener?) {
            primaryListener = pl
        }
    }

    // private method to show the notification
    private fun showRecordingNotification(ctx: Context, msg: String) {
        val notificationIntent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("TrackRecorder", "Track")
        notificationIntent.putExtras(bundle)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val intent = PendingIntent.getActivity(
            ctx, 8, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(ctx, AppUtils.createDefaultChannel())
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(intent)
            .setSmallIcon(R.drawable.record_track_white_48dp)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build()
        notification.flags = notification.flags or NotificationCompat.FLAG_ONGOING_EVENT or NotificationCompat.FLAG_NO_CLEAR
        startForeground(8, notification)
    }


    // Location methods
    override fun onPointChanged(geoPoint: GeoPoint) {
        if (!acceptPoint(geoPoint)) { return }

        // Pass-through hands the fix to the listeners on the calling thread, unlike the UI-thread
        // delivery below.
        if (passThrough) { notifyListeners(geoPoint); return }

        currentTrack?.let {
            if (recording && !paused) {
                // The same threshold is applied again here: a MAX_VALUE setting accepts any
                // accuracy, and otherwise the fix must be strictly better than it.
                if (getMinAccuracy() == Int.MAX_VALUE || geoPoint.accuracy < getMinAccuracy()) {
                    // The point is stored on the track as it arrives, which is why finishRecording
                    // has nothing left to save.
                    it.addPoint(geoPoint)

                    // Show notification
                    showRecordingNotification(App.AppContext, getString(R.string.recording_track_dist, it.length))

                    // Calculate stuff
                    hasHeading = hasHeading || geoPoint.speed != 0.0
                    lastBearing = geoPoint.speed.toFloat()
                    lastLatLng = LatLng(geoPoint.latitude, geoPoint.longitude)
                    lastSpeed = geoPoint.speed.toFloat()

                    // The count is read here and captured by the UI-thread closure, so the view
                    // shows the count at the time of this fix.
                    val trackPointCount = currentTrack!!.pointCount

                    // The track-layer refresh is skipped without error when there is no map layer
                    // or live activity.
                    AppUtils.getMapLayer()?.let { mw ->
                        mw.activityRef?.let { actRef ->
                            actRef.get()?.let {
                                it.runOnUiThread { updateTrackView(trackPointCount) }
                            }
                        }
                    }
                    // Updated only when a fix is appended, so paused or rejected fixes do not
                    // shift the reference point for acceptPoint.
                    lastPoint = geoPoint
                }
            }
        }
        // Listeners are notified on the UI thread, and only while a map layer with a live activity
        // exists; without one, the accepted fix never reaches them. This applies whether or not
        // the fix was appended, for example while paused.
        AppUtils.getMapLayer()?.let { mw ->
            if (mw.activityRef == null) return
            mw.activityRef?.let { actRef ->
                if (actRef.get() == null) return
                actRef.get()?.let {
                    it.runOnUiThread { notifyListeners(geoPoint) }
                }
            } ?: return
        } ?: return
    }
    override fun onFileReceived(fileName: String, size: Long) {}
    override fun onReset() {}

    private var lastPoint: GeoPoint? = null

    /**
     * Goes through TrackFeatureService's getters, which read the same preference keys as this
     * companion. Example with minimum accuracy 10: the first fix passes only with accuracy below
     * 10, and later fixes must also clear the distance and time gaps from lastPoint.
     */
    fun acceptPoint(loc: GeoPoint): Boolean {
        if (loc.latitude == 0.0 && loc.longitude == 0.0) {
            return false
        }
        if (loc.accuracy > Config.getAccuracyLimit()) {
            return false
        }
        if (lastPoint == null) {
            return loc.accuracy < TrackFeatureService.getMinAccuracy()
        }
        if (loc.distanceTo(lastPoint!!) < TrackFeatureService.getMinDist()) {
            return false
        }
        if (Math.abs(lastPoint?.timestamp!! - loc.timestamp) < TrackFeatureService.getMinTime()) {
            return false
        }
        return loc.accuracy < TrackFeatureService.getMinAccuracy()
    }

    /**
     * Stores the bearing in the companion, then recentres the map only when the position counts as
     * stationary.
     */
    override fun onBearingChanged(bearing: Int) {
        setBearing(bearing.toFloat())
        if (! isStationary()) return
        centerOnTrack(false)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        NmeaParser.addListener(this)
        // Both registrations are undone in onDestroy; without that, the parser and sensor would
        // keep calling a destroyed service.
        HeadingSensorHolder.instance.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(8)

        NmeaParser.removeListener(this)
        HeadingSensorHolder.instance.removeListener(this)

        // Recording ends with the service, and onTimeout tells both listeners that fixes have
        // stopped.
        recording = false
        secondaryListener?.onTimeout()
        primaryListener?.onTimeout()
    }

    /**
     * Recording starts only when a track has been set; otherwise recording stays off and
     * START_REDELIVER_INTENT is returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (currentTrack != null) {
            recording = true
            showRecordingNotification(App.AppContext, getString(R.string.recording_track))
            return START_STICKY
        } else {
            return START_REDELIVER_INTENT
        }
    }

}
