/*
 * Records a feature's geometry from position fixes inside a foreground service. NmeaParser
 * delivers each fix to onPointChanged, which filters it through acceptPoint. While recording is
 * on, the fix is appended to the shared featureTrack, and the notification and map layer are
 * refreshed before the fix is forwarded to the listeners. The companion object holds state shared
 * with callers: the feature given to setFeatureTrack, the recording flag, and the last accepted
 * position that centerOnTrack follows. setFeatureTrack has to be called before the service starts,
 * because onStartCommand switches recording on only when a feature is present.
 */
package np.com.softwel.nwash_wq.tracking

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import antenna.GeoPoint
import antenna.HeadingSensor
import antenna.HeadingSensorHolder
import antenna.LocationListener
import antenna.NmeaParser

import app.model.Feature

import listener.FixListener

import app.storage.AppUtils
import app.storage.Config
import app.storage.UnitFormatter

import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

import app.geo.LatLng

/**
 * Registers with both the NMEA position source and the heading sensor in onCreate and unregisters
 * in onDestroy, so it receives fixes and bearings only while the service runs.
 */
class TrackFeatureService : Service(), LocationListener, HeadingSensor.BearingListener {

    companion object {
        private var primaryListener: FixListener? = null
        private var secondaryListener: FixListener? = null

        /**
         * Set by onStartCommand and cleared by onDestroy; fixes are appended to featureTrack only
         * while it is true.
         */
        private var recording = false
        private var passThrough = false

        private var lastLatLng: LatLng? = null
        private var lastSpeed = 0f
        private var lastAltitude = 0f

        /**
         * Latches to true the first time an appended fix reports non-zero speed; nothing in this
         * class resets it.
         */
        private var hasHeading = false

        private var featureTrack: Feature ?= null
        fun setFeatureTrack(ft: Feature?) {
            featureTrack = ft
        }

        /**
         * The first centering uses zoom 18; after that the map's current zoom from cadControl is
         * kept, so following the track leaves the zoom level where it is.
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

        fun centerOnTrack(init: Boolean) {
            // Follows the position and map setting of the track recorder
            if (! TrackRecorderService.getMoveMap()) return
            // Follows this service's last accepted position.
            var ll = lastLatLng ?: return
            // Each early return skips the move when the map layer, its activity reference or the
            // referenced activity is gone; the camera move itself runs on that activity's UI
            // thread.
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

        fun getHasHeading() = hasHeading

        /**
         * Int.MAX_VALUE as the default stands for no accuracy threshold, and onPointChanged treats
         * that exact value as accepting any accuracy.
         */
        fun getMinAccuracy(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_ACCURACY", Int.MAX_VALUE)
        }

        /**
         * Minimum distance, default 2, that a new fix must lie from the last recorded point before
         * acceptPoint lets it through.
         */
        fun getMinDist(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_DIST", 2)
        }

        /**
         * Minimum absolute difference, default 2000, between the timestamps of a new fix and the
         * last recorded point.
         */
        fun getMinTime(): Int {
            return AppUtils.getDefaultPreferences().getInt("TRACK_MIN_TIME", 2000)
        }


        fun getLastAltitude() = lastAltitude

        /**
         * Needs the latched heading as well as a speed below 0.5, so before any moving fix has
         * been recorded the position never counts as stationary.
         */
        fun isStationary(): Boolean {
            return (getHasHeading()) && lastSpeed < 0.5f
        }
        fun isRecording(): Boolean {
            return recording
        }

        fun setPrimaryListener(pl: FixListener?) {
            primaryListener = pl
        }
    }

    // private method to show the notification
    private fun showRecordingNotification(ctx: Context, msg: String) {
        val notificationIntent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("FeatureRecorder", "Feature")
        notificationIntent.putExtras(bundle)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 7 matches the notification id used by startForeground and by the cancel in
        // onDestroy; FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent.
        val intent = PendingIntent.getActivity(
            ctx, 7, notificationIntent,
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
        // Ongoing and no-clear flags keep the notification from being swiped away while the
        // service records.
        notification.flags = notification.flags or NotificationCompat.FLAG_ONGOING_EVENT or NotificationCompat.FLAG_NO_CLEAR
        // Each recorded fix calls this again with id 7, which updates the text of the one
        // foreground notification instead of adding another.
        startForeground(7, notification)
    }


    // Location methods
    override fun onPointChanged(geoPoint: GeoPoint) {
        if (! acceptPoint(geoPoint)) { return }
        Log.e("FTRACK", geoPoint.latitude.toString() + "," + geoPoint.longitude.toString())

        // In pass-through mode an accepted fix only reaches the listeners and nothing is recorded.
        if (passThrough) {
            primaryListener?.onFix(geoPoint)
            secondaryListener?.onFix(geoPoint)
            return
        }

        featureTrack?.let {
            if (recording) {
                // Example: with a threshold of 10, a fix of accuracy 12 is not appended, while one
                // of accuracy 8 is.
                if (getMinAccuracy() == Int.MAX_VALUE || geoPoint.accuracy < getMinAccuracy()) {
                    it.addPoint(geoPoint, null)
                    Log.e("FTRACK", "Recorded Point!")
                    // Show notification
                    showRecordingNotification(
                        App.AppContext,
                        getString(R.string.recording_feature_track) + " " + UnitFormatter.formatDistanceRounded(it.length)
                    )
                    hasHeading = hasHeading || geoPoint.speed != 0.0
                    lastSpeed = geoPoint.speed.toFloat()

                    lastLatLng = LatLng(geoPoint.latitude, geoPoint.longitude)
                    lastAltitude = geoPoint.altitude.toFloat()


                    // The feature's point count is handed to both listeners through
                    // onSatelliteCount.
                    var pc = it.pointCount
                    secondaryListener?.onSatelliteCount(pc)
                    primaryListener?.onSatelliteCount(pc)

                    AppUtils.getMapLayer()?.featureStore?.updateFeature(it)
                    lastLatLng = LatLng(geoPoint.latitude, geoPoint.longitude)
                    centerOnTrack(false)
                    // lastPoint moves only when a fix is appended, so acceptPoint measures
                    // distance and time from the last recorded point, not the last received one.
                    lastPoint = geoPoint
                }
            }
        }

        // Listeners receive every accepted fix, whether or not it was recorded.
        primaryListener?.onFix(geoPoint)
        secondaryListener?.onFix(geoPoint)

    }
    override fun onFileReceived(fileName: String, size: Long) {}
    override fun onReset() {}

    private var lastPoint: GeoPoint? = null

    /**
     * Rejects a fix at exactly 0,0 and any fix worse than Config's accuracy limit. Once a point
     * has been recorded, it also rejects fixes closer than getMinDist or sooner than getMinTime to
     * it, and the survivor must beat getMinAccuracy. With the defaults, a fix 1.5 away fails the
     * distance check, and one 3 away but only 1500 later fails the time check.
     */
    fun acceptPoint(loc: GeoPoint): Boolean {
        if (loc.latitude == 0.0 && loc.longitude == 0.0) {
            return false
        }
        if (loc.accuracy > Config.getAccuracyLimit()) {
            return false
        }
        if (lastPoint == null) {
            return loc.accuracy < getMinAccuracy()
        }
        if (loc.distanceTo(lastPoint!!) < getMinDist()) {
            return false
        }
        if (Math.abs(lastPoint?.timestamp!! - loc.timestamp) < getMinTime()) {
            return false
        }
        return loc.accuracy < getMinAccuracy()
    }

    /**
     * The bearing is stored on TrackRecorderService; the map recentres on a bearing change only
     * while the position counts as stationary.
     */
    override fun onBearingChanged(bearing: Int) {
        TrackRecorderService.setBearing(bearing.toFloat())
        if (! TrackFeatureService.isStationary()) return
        centerOnTrack(false)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        NmeaParser.addListener(this)
        HeadingSensorHolder.instance.addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(7)

        NmeaParser.removeListener(this)
        HeadingSensorHolder.instance.removeListener(this)

        // Stopping the service ends recording and signals onTimeout to both listeners.
        recording = false
        secondaryListener?.onTimeout()
        primaryListener?.onTimeout()
    }

    /**
     * With a feature set, recording starts and the service asks to be restarted as sticky; without
     * one, recording stays off and START_REDELIVER_INTENT is returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (featureTrack != null) {
            recording = true
            showRecordingNotification(App.AppContext, getString(R.string.recording_feature_track))
            return START_STICKY
        } else {
            return START_REDELIVER_INTENT
        }
    }

}
