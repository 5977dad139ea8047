package es.zaltaren.sdk.internal

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device's rotation during global positioning: each rotation-vector reading becomes the
 * rotation matrix that outdoor locations take their pitch and roll from (LocationSensors.estimate).
 */
internal class RotationVectorListener : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        val sensors = LocationSensors.INSTANCE
        synchronized(sensors) {
            sensors.estimate = RotationMatrixData(System.currentTimeMillis(), rotationMatrix, event.values.clone())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
