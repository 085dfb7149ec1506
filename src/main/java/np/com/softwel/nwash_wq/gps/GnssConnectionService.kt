package np.com.softwel.nwash_wq.gps

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import antenna.AntennaType
import antenna.ConnectionListener
import antenna.ConnectionType
import antenna.DataConnection
import antenna.GeoPoint
import antenna.GnssSession
import antenna.LocationListener
import antenna.NmeaParser
import antenna.NtripClient
import antenna.NtripListener
import antenna.RtcmAntennaManager
import app.storage.AppUtils
import app.storage.UnitFormatter
import app.storage.getRawDataFolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import np.com.softwel.nwash_wq.App
import np.com.softwel.nwash_wq.MapsActivity
import np.com.softwel.nwash_wq.R

class GnssConnectionService : Service(), ConnectionListener, LocationListener, NtripListener {

    companion object {
        var gnssReceiver: GnssSession? = null
        var ntripClient: NtripClient? = null
            private set
        var logStream: FileOutputStream? = null
        var isNtripConnected: Boolean = false
            private set
        var isConnected: Boolean = false
            private set
        var logFileName: String = ""
        var listeners = ArrayList<ConnectionListener>()
            private set
        var ntripListeners = ArrayList<NtripListener>()
            private set

        fun addListener(lis: ConnectionListener) {
            listeners.add(lis)
        }

        fun addNtripListener(lis: NtripListener){
            ntripListeners.add(lis)
        }

        fun removeListener(lis: ConnectionListener) {
            listeners.remove(lis)
        }

        fun removeNtripListener(lis: NtripListener) {
            ntripListeners.remove(lis)
        }

        fun start(type: ConnectionType, connection: DataConnection, height: Double, logFile: String) {
            gnssReceiver?.stop()
            logStream?.close()
            logFileName = logFile
            gnssReceiver = GnssSession(connection, type, height)
            logStream = if (logFile.isNotBlank()) FileOutputStream(File(getRawDataFolder(), logFile)) else null
        }

        // Forwards correction data from the NTRIP caster to the receiver
        private val dataCallback: (ByteArray) -> Unit = { bytes ->
            RtcmAntennaManager.feed(bytes)
            gnssReceiver?.connection?.write(bytes)
        }
    }

    private val notificationId = 415
    private val binder = ServiceBinder()

    override fun onDisconnect() {
        isConnected = false
        NmeaParser.clear()
        listeners.forEach { it.onDisconnect() }
        ntripClient?.stop()
        ntripClient = null
        logStream?.close()
        AppUtils.getMapLayer()?.activityRef?.get()?.runOnUiThread {
            showDisconnectedToast()
        }
        stopSelf()
    }

    override fun onConnect() {
        isConnected = true
        gnssReceiver!!.activate()
        listeners.forEach { it.onConnect() }
        NmeaParser.source = AntennaType.External
        val msg = if (ntripClient?.isSocketConnected() == true) {
            R.string.external_gps_connected_ntrip
        } else {
            R.string.external_gps_connected
        }
        showNotification(App.AppContext, getString(msg), "")
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
        cancelNotification()
        NmeaParser.removeListener(this)
        gnssReceiver?.stop()
        super.onDestroy()
    }

    fun cancelNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun showNotification(ctx: Context, msg: String, coordText: String) {
        val intent = Intent(ctx, MapsActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ExternalGPS", "GPS")
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = AppUtils.createInstrumentChannel()
        val builder = NotificationCompat.Builder(ctx, channelId).setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_my_location_white_48dp)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)

        builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg + "\n" + coordText))
        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        startForeground(notificationId, notification)
    }

    private var lastSendTime = 0L

    override fun onPointChanged(point: GeoPoint) {
        if (point.latitude == 0.0 && point.longitude == 0.0 && point.altitude == 0.0) return
        if (ntripClient?.isSocketConnected() == true && ntripClient?.useGga == true) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastSendTime > 4500L) {
                lastSendTime = currentTime
            }
        }
        val latLngText = UnitFormatter.formatLatLng(point.latitude, point.longitude, false)
        val coordText = resources.getString(
            R.string.external_gps_location,
            latLngText[0], latLngText[1],
            UnitFormatter.formatLengthPrecise(point.altitude),
            point.fixType.label
        )
        val msg = if (ntripClient?.isSocketConnected() == true) {
            R.string.external_gps_connected_ntrip
        } else {
            R.string.external_gps_connected
        }
        showNotification(App.AppContext, resources.getString(msg), coordText)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (gnssReceiver == null) return START_NOT_STICKY
        showNotification(App.AppContext, "GNSS Service Started", "")

        gnssReceiver!!.connection.listener = this
        try {
            gnssReceiver!!.start()
        } catch (ex: IOException) {
            ex.printStackTrace()
            cancelNotification()
            stopSelf()
            return START_NOT_STICKY
        }

        NmeaParser.addListener(this)

        ntripClient?.also {
            try {
                it.start()
            } catch (ex: IOException) {
                ex.printStackTrace()
                cancelNotification()
                return START_NOT_STICKY
            }
            it.listener = this
        }
        return START_STICKY
    }

    override fun onConnected() {
        isNtripConnected = true
        ntripListeners.forEach { it.onConnected() }
        showNotification(App.AppContext, App.AppContext.getString(R.string.external_gps_connected_ntrip), "")
    }

    override fun onClosed() {
        isNtripConnected = false
        ntripListeners.forEach { it.onClosed() }
        showNotification(App.AppContext, App.AppContext.getString(R.string.external_gps_connected), "")
    }

    override fun onError(msg: String) {
        ntripListeners.forEach { it.onError(msg) }
    }

    override fun onError(ex: Exception) {
        isConnected = false
        NmeaParser.clear()
        listeners.forEach { it.onError(ex) }
        logStream?.close()
        ntripClient?.stop()
        ntripClient = null
        AppUtils.getMapLayer()?.activityRef?.get()?.runOnUiThread {
            showConnectionFailedToast()
        }
        stopSelf()
    }

    override fun onBytesReceived(bytes: Long) {
        ntripListeners.forEach { it.onBytesReceived(bytes) }
    }

    override fun onFileReceived(mode: String, interval: Long) {

    }

    override fun onData(data: ByteArray) {
        try {
            logStream?.write(data)
            logStream?.flush()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        NmeaParser.feedBytes(data)
    }

    override fun onReset() {

    }

    private fun showDisconnectedToast() {
        Toast.makeText(
            App.AppContext,
            "GNSS Instrument Disconnected!",
            Toast.LENGTH_SHORT
        ).show()
        NmeaParser.source = AntennaType.Internal
    }

    private fun showConnectionFailedToast() {
        Toast.makeText(
            App.AppContext,
            "GNSS Instrument Connection Failed!",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun connectNtrip(
        address: String,
        port: Int,
        mountPoint: String,
        user: String,
        password: String,
        sendGGA: Boolean
    ) {
        // Stop existing connection if any
        if (ntripClient?.isSocketConnected() == true) {
            ntripClient?.stop()
        }

        ntripClient = NtripClient(address, port, mountPoint, user, password, sendGGA)
        ntripClient?.dataCallback = dataCallback

        ntripClient?.also {
            try {
                it.start()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            it.listener = this
            val msg =
                if (it.isSocketConnected()) R.string.external_gps_connected_ntrip else R.string.external_gps_connected
            showNotification(App.AppContext, getString(msg), "")
        }
    }

    fun resetNtrip() {
        ntripClient?.stop()
        ntripClient = null
        showNotification(App.AppContext, getString(R.string.external_gps_connected), "")
    }

    inner class ServiceBinder : Binder() {
        fun getService(): GnssConnectionService {
            return this@GnssConnectionService
        }
    }
}
