package es.zaltaren.sdk.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The motion sensors a positioning session listens to, each with the rate LocationSensorService
 * registers it at; a sensor the device lacks is null. sensorEventHandler is the listener while
 * the sensors are registered.
 */
public class SensorRegistry {

    public final SensorManager sensorManager;
    /**
     * The device has an uncalibrated gyroscope, which is then used instead of the gyroscope.
     */
    public final boolean highPrecision;
    public final Sensor slowSensor;
    public final Sensor fastSensor;
    public final Sensor mediumSensor;
    public final Sensor normalDelaySensor;
    public final Sensor secondFastSensor;
    public SensorEventHandler sensorEventHandler;

    public SensorRegistry(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor uncalibratedGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        highPrecision = uncalibratedGyroscope != null;
        slowSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        fastSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mediumSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        normalDelaySensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        secondFastSensor = highPrecision ? uncalibratedGyroscope : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }
}
