/*
 * Starts and stops the device inputs used for positioning. Wifi and BLE scans run through the
 * ScanController, and hardware sensors through a SensorEventHandler registered on the
 * SensorRegistry. Location comes from either the fused provider or the platform provider. A small
 * state machine guards the calls: start acts only from INITIALIZED or STOPPED, stop only from
 * STARTED or SAVING, and both are synchronized on the service. Scan results and sensor samples are
 * written into the shared LocationSensors instance and passed to its listeners under that object's
 * lock.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.hardware.Sensor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import es.zaltaren.sdk.ZaltarenSdk;

public class LocationSensorService {

    public enum ServiceState {INITIALIZED, STARTED, STOPPED, SAVING}

    public final SensorRegistry sensors;
    public final ScanController dataManager;
    public final AndroidLocationProvider androidLocator;
    public final FusedLocationProvider fusedLocator;
    /**
     * Checked once at construction. It then picks the fused or the platform provider in start,
     * stop and restart for the rest of the service's life.
     */
    public final boolean playServicesAvailable;
    public final Features config;
    public ServiceState state;
    public final ScanController.ScanListener dataListener =
        new ScanController.ScanListener() {
            @Override
            public void onScanResult(WifiScanData data) {
                // The flag is read on each result, so turning wifi off drops later scans without
                // stopping the scanner.
                if (!Features.useWifi) return;
                LocationSensors sensors = LocationSensors.getInstance();
                // Locking the shared instance makes storing the scan and calling the listeners one
                // step with respect to sensor callbacks that lock the same object.
                synchronized (sensors) {
                    sensors.wifiScan = data;
                    for (LocationSensors.SensorListener listener : sensors.listeners) {
                        listener.onWifiScan(data);
                    }
                }
            }

            @Override
            public void onBleScanResult(BleScanData bleScan) {
                // This callback carries the BLE scans, which are stored and forwarded only
                // when BLE is used.
                if (!Features.useBle) return;
                LocationSensors sensors = LocationSensors.getInstance();
                synchronized (sensors) {
                    sensors.bleScan = bleScan;
                    for (LocationSensors.SensorListener listener : sensors.listeners) {
                        listener.onBleScan(bleScan);
                    }
                }
            }
        };

    public LocationSensorService(final Context context, final Features config, ScanController scanManager) {
        this.state = ServiceState.INITIALIZED;
        this.config = config;
        this.dataManager = scanManager;
        this.sensors = new SensorRegistry(context);
        this.androidLocator = new AndroidLocationProvider(context, config);
        this.fusedLocator = new FusedLocationProvider(context, config);
        this.playServicesAvailable = hasPlayServices(context);
    }

    /**
     * Brings a stopped service back to the initialized state.
     */
    public synchronized void restart() {
        // Only a STOPPED service is changed; in any other state this method does nothing.
        if (this.state.equals(ServiceState.STOPPED)) {
            this.stop();
            if (playServicesAvailable) {
                fusedLocator.stop();
            } else {
                androidLocator.stop();
            }
            this.state = ServiceState.INITIALIZED;
        }
    }

    public final boolean hasPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public synchronized void start() {
        // With external locations nothing is started here
        if (ZaltarenSdk.configuration().getUseExternalLocaltions()) {
            return;
        }
        // A second start while STARTED or SAVING returns here, so scans and sensors are not
        // registered twice.
        if (!state.equals (ServiceState.INITIALIZED) && !state.equals(ServiceState.STOPPED)) return;
        dataManager.startScan(dataListener, new ScanController.ScanFilter.CustomLayoutsFilter(this.config.customLayouts));
        dataManager.startScanWithConfiguration(dataListener, new ScanController.ScanConfiguration.WifiVirtualMacSupport(Features.wifiVirtualMacSupportEnabled));

        SensorRegistry registry = sensors;
        // A handler left from an earlier start means stop has not cleared it. A RuntimeException
        // is thrown instead of registering a second handler.
        if (registry.sensorEventHandler != null) {
            throw new RuntimeException("alguien no paro...antes de rearrancar...");
        }
        boolean highPrecision = registry.highPrecision;
        SensorEventHandler handler = registry.sensorEventHandler = new SensorEventHandler(highPrecision);
        // The motion fusion reads the samples the handler sends; stop removes it again.
        LocationSensors.getInstance().addListener((TravelModesImpl) handler.motionSensor);
        Sensor slowSensor = registry.slowSensor;
        if (slowSensor != null) {
            // Sampling periods are in microseconds: 100000 is 10 Hz, 5000 is 200 Hz and 60000 is
            // about 16.7 Hz. The value 3 passed below is the platform constant
            // SENSOR_DELAY_NORMAL. Any sensor the registry left null is skipped.
            registry.sensorManager.registerListener(handler, slowSensor, 100000);
        }
        Sensor fastSensor = registry.fastSensor;
        if (fastSensor != null) {
            registry.sensorManager.registerListener(handler, fastSensor, 5000);
        }
        Sensor mediumSensor = registry.mediumSensor;
        if (mediumSensor != null) {
            registry.sensorManager.registerListener(handler, mediumSensor, 60000);
        }
        Sensor normalDelaySensor = registry.normalDelaySensor;
        if (normalDelaySensor != null) {
            registry.sensorManager.registerListener(handler, normalDelaySensor, 3);
        }
        Sensor secondFastSensor = registry.secondFastSensor;
        if (secondFastSensor != null) {
            registry.sensorManager.registerListener(handler, secondFastSensor, 5000);
        }

        if (playServicesAvailable) {
            fusedLocator.start();
        } else {
            androidLocator.start();
        }
        LocationSensors sm = LocationSensors.getInstance();
        // Clears readings left from a previous run; locations and listeners are kept.
        sm.reset();
        this.state = ServiceState.STARTED;
    }

    public synchronized void stop() {
        if (!this.state.equals (ServiceState.STARTED) && !this.state.equals (ServiceState.SAVING)) return;
        dataManager.stopScan(dataListener);
        SensorRegistry registry = sensors;
        SensorEventHandler handler = registry.sensorEventHandler;
        if (handler != null) {
            TravelModesImpl motionSensor = (TravelModesImpl) handler.motionSensor;
            LocationSensors sm = LocationSensors.getInstance();
            synchronized (sm) {
                sm.listeners.remove(motionSensor);
            }
            // Unregisters the handler from every sensor it was registered on. Setting it to null
            // lets the next start pass its check.
            registry.sensorManager.unregisterListener(registry.sensorEventHandler);
            registry.sensorEventHandler = null;
        }
        if (playServicesAvailable) {
            fusedLocator.stop();
        } else {
            androidLocator.stop();
        }
        LocationSensors sm = LocationSensors.getInstance();
        synchronized (sm) {
            // Removes every listener, including ones added by other code, so those listeners are
            // gone after any stop.
            sm.listeners.clear();
        }
        this.state = ServiceState.STOPPED;
    }
}
