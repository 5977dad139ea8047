/*
 * Receives hardware sensor events and turns them into timed samples for the shared
 * LocationSensors. Each event is stamped with epoch milliseconds and with the seconds since the
 * previous event of the same kind. The sample is stored in the shared instance where it has a
 * field and passed to every listener under its lock. The TravelModesImpl created here is added as
 * a listener by the service's start. Its fused orientation is read back about every half second of
 * accelerometer time, and its fused altimeter data after each pressure sample. Light readings only
 * decide the calibration flag, and magnetometer accuracy changes are forwarded as compass status.
 */
package es.zaltaren.sdk.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import es.zaltaren.sdk.location.LocationStatus;

import java.util.Iterator;

public final class SensorEventHandler implements SensorEventListener {
    /**
     * Nanosecond timestamp of the previous gyroscope event of either kind. Here and in the three
     * fields below, 0 means no event yet, so the first event of each kind only records its time.
     */
    public long last_t;
    public long last_accel_t;
    public long last_mag_t;
    public long last_altim_t;
    /**
     * Wall-clock time minus elapsed realtime in milliseconds, fixed when the handler is built.
     */
    public final long timeOffsetMillis;
    /**
     * Always built as TravelModesImpl in the constructor; the casts below depend on that.
     */
    public TravelModes motionSensor;
    public float lightLevel;
    public boolean calibrating;
    public float accumulatedTime;

    public SensorEventHandler(boolean isHighPrecision) {
        this.last_t = 0L;
        this.last_accel_t = 0L;
        this.last_mag_t = 0L;
        this.last_altim_t = 0L;
        // Starts above zero, so when compass calibration is enabled, samples are marked as
        // calibrating until a light reading of 0 arrives.
        this.lightLevel = 2f;
        this.calibrating = false;
        this.accumulatedTime = 0f;
        this.motionSensor = new TravelModesImpl(isHighPrecision, Features.getMotionMode());
        this.timeOffsetMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Sensor timestamps are nanoseconds on the elapsed-realtime clock. Dividing by 1,000,000 and
     * adding the offset gives epoch milliseconds; a timestamp of 5,000,000,000 ns with offset O
     * gives O + 5000.
     */
    public final long toEpochMillis(SensorEvent sensorEvent) {
        return timeOffsetMillis + (sensorEvent.timestamp / 1000000);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }
        // Unreliable or low accuracy asks for compass calibration; medium and high accuracy clear
        // the request.
        LocationStatus status = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ? LocationStatus.COMPASS_CALIBRATION_NEEDED : LocationStatus.COMPASS_CALIBRATION_NOT_NEEDED;
        LocationStatusNotifier.setCompassStatus(status);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float timeDelta;

        LocationSensors sm = LocationSensors.getInstance();
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (this.last_accel_t != 0) {
                    // Converts nanoseconds to seconds: two events 20,000,000 ns apart give 0.02.
                    timeDelta = (float)(event.timestamp - this.last_accel_t) * 1.0E-9f;
                    SensorSample estimate = new SensorSample(toEpochMillis(event), event.values, timeDelta);

                    synchronized(sm) {
                        Iterator listenerIterator = sm.listeners.iterator();

                        while(listenerIterator.hasNext()) {
                            LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                            listener.onAcceleration(estimate);
                        }
                    }

                    this.accumulatedTime += timeDelta;
                    // reduce the number of calculations
                    if (this.accumulatedTime >= 0.5) {
                        this.accumulatedTime = 0;
                        float[] fusedSensorData = ((TravelModesImpl) this.motionSensor).sensors.getData();
                        OrientationData orientationData = new OrientationData(System.currentTimeMillis(), fusedSensorData);
                        boolean phoneHand = ((TravelModesImpl) this.motionSensor).sensors.isPhoneInHand();
                        // Copies the in-hand flag to the shared instance and to the sample before
                        // listeners receive it.
                        sm.phoneInHand = orientationData.phoneInHand = phoneHand;
                        if (Features.compassCalibrationEnabled && this.lightLevel > 0){
                            orientationData.calibrating = true;
                            if (!this.calibrating) this.calibrating = true;
                        } else {
                            orientationData.calibrating = false;
                            if (this.calibrating) this.calibrating = false;
                        }
                        synchronized(sm) {
                            sm.orientation = orientationData;
                            Iterator listenerIterator = sm.listeners.iterator();

                            while(listenerIterator.hasNext()) {
                                LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                                listener.onOrientation(sm.orientation);
                            }
                        }
                    }
                }

                this.last_accel_t = event.timestamp;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (this.last_mag_t != 0) {
                    timeDelta = (float)(event.timestamp - this.last_mag_t) * 1.0E-9f;
                    MagneticFieldData magneticFieldData = new MagneticFieldData(toEpochMillis(event), event.values, timeDelta, event.accuracy);
                    synchronized(sm) {
                        sm.magneticField = magneticFieldData;

                        Iterator listenerIterator = sm.listeners.iterator();

                        while(listenerIterator.hasNext()) {
                            LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                            listener.onMagneticField(sm.magneticField);
                        }
                    }
                }

                this.last_mag_t = event.timestamp;
                break;
            case Sensor.TYPE_GYROSCOPE:
            // Both gyroscope types share one previous timestamp, so events of the two types that
            // alternate produce deltas measured across types.
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                if (this.last_t != 0) {
                    timeDelta = (float)(event.timestamp - this.last_t) * 1.0E-9f;
                    GyroscopeData gyroscopeData = new GyroscopeData(toEpochMillis(event), event.values, timeDelta, event.sensor.getType());

                    synchronized(sm) {
                        Iterator listenerIterator = sm.listeners.iterator();

                        while(listenerIterator.hasNext()) {
                            LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                            listener.onGyroscope(gyroscopeData);
                        }
                    }
                }

                this.last_t = event.timestamp;
                break;
            case Sensor.TYPE_LIGHT:
                // Only the first value is kept, and it is not sent to listeners.
                lightLevel = event.values[0];
                break;
            case Sensor.TYPE_PRESSURE:
                if (this.last_altim_t != 0) {
                    timeDelta = (float)(event.timestamp - this.last_altim_t) * 1.0E-9f;
                    AltitudeData altitudeData = new AltitudeData(toEpochMillis(event), event.values[0], timeDelta);
                    synchronized(sm) {
                        sm.altitude = altitudeData;
                        Iterator listenerIterator = sm.listeners.iterator();
                        while(listenerIterator.hasNext()) {
                            LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                            listener.onAltitude(sm.altitude);
                        }
                    }
                    // Read after the new altitude has gone to the listeners, which include the
                    // motion sensor once start has added it.
                    float[] fusedData = ((TravelModesImpl) this.motionSensor).sensors.getDataAltimeter();
                    AltimeterData altimeterData = new AltimeterData(System.currentTimeMillis(), fusedData);

                    synchronized(sm) {
                        sm.altimeter = altimeterData;

                        Iterator listenerIterator = sm.listeners.iterator();
                        while(listenerIterator.hasNext()) {
                            LocationSensors.SensorListener listener = (LocationSensors.SensorListener)listenerIterator.next();
                            listener.onAltimeter(sm.altimeter);
                        }
                    }
                }
                // As the last case it needs no break. Other sensor types leave the switch with
                // nothing recorded.
                this.last_altim_t = event.timestamp;
        }
    }

}
