/*
 * Holds process-wide helpers that reach the system through App.AppContext: name sanitizers,
 * notification channel setup, vibration and default preferences. Three nullable map slots are
 * shared across the app. Each slot starts null and keeps whatever was last assigned, and its
 * property and its get/set method read and write the same field, so every reader must handle null.
 */
package app.storage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Vibrator
import android.preference.PreferenceManager
import app.map.DrawMenuController
import app.map.MapController
import app.map.MapProjection
import np.com.softwel.nwash_wq.App

object AppUtils {
    /**
     * The JvmName renames on these three properties are needed because the explicit getX/setX
     * methods below already take the JVM signatures the generated accessors would use. Without
     * them the declarations would clash.
     */
    @get:JvmName("mapViewRef") @set:JvmName("mapViewRef") var mapView: DrawMenuController?=null;
    @get:JvmName("mapLayerRef") @set:JvmName("mapLayerRef") var mapLayer: MapController?=null;
    @get:JvmName("mapProjectionRef") @set:JvmName("mapProjectionRef") var mapProjection: MapProjection?=null;

    /** The property form of getDefaultPreferences() that most callers use. */
    val defaultPreferences: SharedPreferences
        @JvmName("defaultPreferencesRef") get() = getDefaultPreferences()

    /**
     * Symbols become spaces, space runs collapse and then become underscores. For example, "  2nd
     * Floor-Area! " trims to "2nd Floor-Area!", becomes "2nd Floor Area" after the second trim,
     * then "2nd_Floor_Area", then "_2nd_Floor_Area".
     */
    fun sanitizeAttributeName(attrName: String): String {
        var v = attrName.trim();
        if (v.isBlank()) return "__blank__";
        v = v.replace("[^A-Za-z0-9]".toRegex(),  " ");
        v = v.trim();
        v = v.replace("\\s+".toRegex(), " ")
        v = v.replace("\\s".toRegex(),  "_")
        // Reached when the input held only symbols, e.g. "#!" turns to spaces and trims to empty;
        // the first check only catches whitespace.
        if (v.isEmpty()) return "__blank__";
        if (v[0].isDigit()) return "_$v";
        return v;
    }

    fun sanitizeLayerName(layerName: String): String {
        var v = layerName;
        // Each character outside letters, digits, dot and hyphen becomes one underscore, with no
        // trimming: "roads v2/final" gives "roads_v2_final".
        v = v.replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_")
        return v;
    }

    fun vibrate(duration:Long=200){
        val v = App.AppContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(duration);
    }

    fun createInstrumentChannel(): String {
        // Channels exist only from API 26, so older versions get an empty id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";
        val channelId = "nwash_instrument"
        val channelName = "NWASH Instrument"
        val notificationManager = App.AppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        chan.lightColor = Color.BLUE
        chan.importance = NotificationManager.IMPORTANCE_LOW;
        chan.enableLights(true);
        chan.enableVibration(false)
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        chan.setShowBadge(false);
        // The system keeps one channel per id, so a repeat call updates the existing channel
        // rather than adding one.
        notificationManager.createNotificationChannel(chan)
        return channelId;
    }

    fun createDefaultChannel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";
        val channelId = "nwash"
        val channelName = "NWASH";
        val notificationManager = App.AppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        chan.lightColor = Color.BLUE
        chan.importance = NotificationManager.IMPORTANCE_LOW;
        chan.enableLights(true);
        chan.enableVibration(false)
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        chan.setShowBadge(false);
        notificationManager.createNotificationChannel(chan)
        return channelId;
    }

    fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(App.AppContext);
    }

    fun getMapView(): DrawMenuController? {
        return mapView;
    }
    fun getMapLayer(): MapController? {
        return mapLayer;
    }
    fun getMapProjection(): MapProjection? {
        return mapProjection;
    }

    /**
     * Setters accept null, which clears the shared slot for every reader.
     */
    fun setMapView(mapView: DrawMenuController?) {
        this.mapView = mapView;
    }
    fun setMapLayer(mapLayer: MapController?) {
        this.mapLayer = mapLayer;
    }
    fun setMapProjection(mapProjection: MapProjection?) {
        this.mapProjection = mapProjection;
    }
}
