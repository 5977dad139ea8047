/*
 * Holds the latest reading of each positioning input in one shared instance, reached through
 * getInstance, along with the listeners those readings go to. The sensor and scan callbacks
 * replace a field and call the listeners while holding this object's monitor. The synchronized
 * getters, reset and addListener use the same lock, so a getter waits until an update that holds
 * the lock has finished.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSensors {

    public boolean phoneInHand;
    public MagneticFieldData magneticField;
    public AltimeterData altimeter;
    public OrientationData orientation;
    public ArDataSample environment;
    public AltitudeData altitude;
    public BleScanData bleScan;
    public WifiScanData wifiScan;
    public Location lastKnownLocation;
    public Location currentLocation;
    /**
     * Built when the class loads. The constructor is public, so other instances can be made, but
     * only this one is returned by getInstance.
     */
    public static final LocationSensors INSTANCE = new LocationSensors();
    public RotationMatrixData estimate;
    /**
     * The list is synchronized on its own as well. The iterations and removals in the callbacks
     * lock this LocationSensors instance, which is the same lock addListener holds.
     */
    public final List<SensorListener> listeners = Collections.synchronizedList(new ArrayList<SensorListener>());

    public LocationSensors() {
        // Both locations start as empty Location objects with the provider "NO_LOCATION", so the
        // getters return a non-null Location before any fix arrives.
        this.lastKnownLocation = new Location("NO_LOCATION");
        this.currentLocation = new Location("NO_LOCATION");
        this.reset();
    }

    public static LocationSensors getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces every reading with a zero-timestamp, zero-valued sample: 11 orientation values, 4
     * altimeter values, 3 magnetic values and empty BLE and wifi lists. Locations and listeners
     * are kept.
     */
    public synchronized void reset() {
        this.orientation = new OrientationData(0, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
        this.altimeter = new AltimeterData(0, new float[]{0, 0, 0, 0});
        this.environment = new ArDataSample();
        this.magneticField = new MagneticFieldData(0, new float[]{0, 0, 0});
        this.bleScan = new BleScanData(0, new ArrayList<>());
        this.wifiScan = new WifiScanData(0, new ArrayList<>());
        this.altitude = new AltitudeData(0, 0, 0);
    }

    /**
     * Adds a new listener
     **/
    public synchronized void addListener(SensorListener sensorListener) {
        listeners.add(sensorListener);
    }

    /**
     * Environment sample
     **/
    public synchronized ArDataSample getEnvironment() {
        return environment;
    }

    /**
     * Altitude
     **/
    public synchronized AltitudeData getAltitude() {
        return altitude;
    }

    /**
     * Get last location set
     *
     * @return last location returned
     */
    public synchronized Location getCurrentLocation() {
        return this.currentLocation;
    }

    public synchronized Location getLastKnownLocation() {
        return this.lastKnownLocation;
    }

    public synchronized MagneticFieldData getMagneticField() {
        return magneticField;
    }

    /**
     * SensorListener interface, listeners can be registered to this; on acceleration, gyroscope or rotation, or an alternative location
     */
    public interface SensorListener {
        void onWifiScan(WifiScanData wifiScan);

        void onBleScan(BleScanData bleScan);

        void onAltitude(AltitudeData altitude);

        void onEnvironment(ArDataSample environment);

        void onGyroscope(GyroscopeData gyroscope);

        void onAltimeter(AltimeterData altimeter);

        void onMagneticField(MagneticFieldData magneticField);

        void onAcceleration(SensorSample acceleration);

        void onOrientation(OrientationData orientationData);

        void onLocation(Location location);
    }
}
