/*
 * Looks up the SensorManager and the default rotation vector sensor once, at construction, and
 * keeps the current listener so that it can be unregistered.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

internal class SensorRegistration(private val context: Context) {
    var sensorListener: RotationVectorListener? = null
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * getDefaultSensor returns null on devices without a rotation vector sensor.
     */
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    internal fun unregisterSensorListener(){
    // Does nothing when no listener is held. After unregistering, the field is cleared, so a
    // second call has no effect.
    sensorListener?.let {
    sensorManager.unregisterListener(it)
    sensorListener = null
    }
}
}
