/*
 * Turns accelerometer and magnetometer readings into a smoothed compass bearing in whole degrees
 * from 0 to 359 and pushes each new value to registered listeners. start registers one private
 * SensorEventListener on both sensors. Each event stores the latest gravity or magnetic vector,
 * builds a rotation matrix from the pair, smooths the azimuth and calls notifyBearing. The last
 * bearing and the smoothing state are kept in public fields that persist between events.
 */
package antenna

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import np.com.softwel.nwash_wq.App

class HeadingSensor() {
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    private var running: Boolean = false
    private var gravity: FloatArray? = FloatArray(3)
    private var geomagnetic: FloatArray? = FloatArray(3)
    /**
     * Running averages of the sine and cosine of the azimuth. Averaging these instead of the angle
     * avoids the jump at ±180°, so readings of 179° and -179° average to about 180°, not 0°.
     */
    var sinSmoothed = 0.0
    var cosSmoothed = 0.0
    var bearing = 0
    /**
     * Share of the previous smoothed value kept on each update; the new reading contributes 0.3.
     */
    val filterWeight = 0.7
    interface  BearingListener {
        fun onBearingChanged(bearing: Int)
    }
    private val listeners = ArrayList<BearingListener>()
    init {
        sensorManager = App.AppContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }
    fun start() {
        // Unregistering first keeps the listener from being registered twice when start is called
        // again.
        stop()
        if(running) return
        try {
            sensorManager?.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            sensorManager?.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL)
            running = true
        }catch (er: Exception) {
        }
    }
    fun stop(){
        try {
            sensorManager?.unregisterListener(sensorListener, accelerometer)
            sensorManager?.unregisterListener(sensorListener, magnetometer)
            running = false
        }catch (er: Exception){

        }
    }
    fun notifyBearing(bearing:Int){
        // Each listener has its own try block, so one that throws does not stop the rest from
        // being notified.
        for(l in listeners){
            try {
                l.onBearingChanged(bearing)
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }
    }
    private val sensorListener : SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if(event == null) return
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values

            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
                geomagnetic = event.values

            if (gravity != null && geomagnetic != null) {
                val grav = gravity?:return
                val mag = geomagnetic?:return
                val r = FloatArray(9)
                val i = FloatArray(9)
                val success = SensorManager.getRotationMatrix(r, i, grav, mag)

                if (success) {
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(r, orientation)
                    val azimuth: Double = orientation[0].toDouble()
                    sinSmoothed = filterWeight*sinSmoothed + (1-filterWeight)*sin(azimuth)
                    cosSmoothed = filterWeight*cosSmoothed + (1-filterWeight)*cos(azimuth)
                    // atan2 ignores the scale of its arguments, so the first sample after sin and
                    // cos start at zero already yields the measured angle.
                    val angle = Math.toDegrees(atan2(sinSmoothed,cosSmoothed))

                    // Shifts atan2's -180..180 result to 0..359 and truncates: -90.4 becomes
                    // 269.6, then 269, and 45 becomes 405, then 45.
                    bearing = (angle + 360).toInt() % 360
                    running = true
                    notifyBearing(bearing)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

    }
    fun addListener(listener: BearingListener){
        listeners.add(listener)
    }
    fun removeListener(listener: BearingListener){
        listeners.remove(listener)
    }
}
