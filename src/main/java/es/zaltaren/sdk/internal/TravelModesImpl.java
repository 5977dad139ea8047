package es.zaltaren.sdk.internal;

import android.hardware.SensorManager;
import android.location.Location;

import es.zaltaren.sdk.location.LocationRequest;

/**
 * Motion-sensor fusion of a positioning session, fed as a LocationSensors listener: gravity
 * (low-pass filtered accelerometer) and magnetic field give the orientation, gravity tells whether
 * the phone is held in the hand, and the barometer gives the altimeter.
 */
public class TravelModesImpl implements TravelModes, LocationSensors.SensorListener {

    public final boolean highPrecision;
    public final LocationRequest.MotionMode motionMode;
    public final Sensors sensors = new Sensors();

    public TravelModesImpl(boolean highPrecision, LocationRequest.MotionMode motionMode) {
        this.highPrecision = highPrecision;
        this.motionMode = motionMode;
    }

    /**
     * The fused values, read by SensorEventHandler.
     */
    public class Sensors {
        private final float[] gravity = new float[3];
        private final float[] geomagnetic = new float[3];
        private boolean hasGravity;
        private boolean hasGeomagnetic;
        private float pressure;
        private float startAltitude = Float.NaN;
        private float lastAltitude = Float.NaN;
        private float verticalSpeed;

        /**
         * The 3x3 rotation matrix (row-major, device to world), the azimuth and the magnetic
         * inclination in radians; zeros until gravity and magnetic field were both read.
         */
        public synchronized float[] getData() {
            float[] data = new float[11];
            float[] rotation = new float[9];
            float[] inclination = new float[9];
            if (hasGravity && hasGeomagnetic
                    && SensorManager.getRotationMatrix(rotation, inclination, gravity, geomagnetic)) {
                float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
                System.arraycopy(rotation, 0, data, 0, 9);
                data[9] = orientation[0];
                data[10] = SensorManager.getInclination(inclination);
            }
            return data;
        }

        /**
         * Held in the hand: the screen faces up enough to be read, and the user is not driving.
         */
        public synchronized boolean isPhoneInHand() {
            return hasGravity && gravity[2] > 3f && motionMode != LocationRequest.MotionMode.BY_CAR;
        }

        /**
         * Pressure in hPa, altitude in m, vertical speed in m/s and altitude since the first reading.
         */
        public synchronized float[] getDataAltimeter() {
            if (Float.isNaN(lastAltitude)) {
                return new float[]{0, 0, 0, 0};
            }
            return new float[]{pressure, lastAltitude, verticalSpeed, lastAltitude - startAltitude};
        }

        private synchronized void onGravity(float[] values) {
            // A higher precision smooths more, so short shakes move the gravity less.
            float alpha = highPrecision ? 0.9f : 0.8f;
            for (int i = 0; i < 3; i++) {
                gravity[i] = hasGravity ? alpha * gravity[i] + (1 - alpha) * values[i] : values[i];
            }
            hasGravity = true;
        }

        private synchronized void onGeomagnetic(float[] values) {
            System.arraycopy(values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }

        private synchronized void onPressure(float hPa, float timeDelta) {
            float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, hPa);
            if (Float.isNaN(startAltitude)) {
                startAltitude = altitude;
            } else if (timeDelta > 0) {
                verticalSpeed = (altitude - lastAltitude) / timeDelta;
            }
            pressure = hPa;
            lastAltitude = altitude;
        }
    }

    @Override
    public void onAcceleration(SensorSample acceleration) {
        sensors.onGravity(acceleration.values);
    }

    @Override
    public void onMagneticField(MagneticFieldData magneticField) {
        sensors.onGeomagnetic(magneticField.values);
    }

    @Override
    public void onAltitude(AltitudeData altitude) {
        sensors.onPressure(altitude.pressure, altitude.timeDelta);
    }

    @Override
    public void onWifiScan(WifiScanData wifiScan) {}

    @Override
    public void onBleScan(BleScanData bleScan) {}

    @Override
    public void onEnvironment(ArDataSample environment) {}

    @Override
    public void onGyroscope(GyroscopeData gyroscope) {}

    @Override
    public void onAltimeter(AltimeterData altimeter) {}

    @Override
    public void onOrientation(OrientationData orientationData) {}

    @Override
    public void onLocation(Location location) {}
}
