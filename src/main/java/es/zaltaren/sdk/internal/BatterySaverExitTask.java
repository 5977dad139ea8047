package es.zaltaren.sdk.internal;

import android.hardware.Sensor;

import es.zaltaren.sdk.location.LocationRequest;

/**
 * Enters battery saving: switches to STILL, stops scanning and the location provider, keeps only
 * the accelerometer and barometer, keeps the last location, stops dispatching and sends a message.
 */
public class BatterySaverExitTask implements Runnable {
    public final MotionStabilityDetector detector;

    public BatterySaverExitTask(MotionStabilityDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        if (!MotionStabilityDetector.hasListener(detector)) {
            return;
        }

        BatterySaverController state = ((BatterySaver.DetectorListener) detector.listener).outer.controller;
        // Already STILL means nothing to do, so repeated runs have no effect.
        if (state.mode.equals(BatterySaverController.Mode.STILL)) {
            return;
        }

        EventTracker.logEvent("BatterySaver: onExitRun", "time_measurement");

        state.mode = BatterySaverController.Mode.STILL;

        LocationSensorService service = state.service;
        if (service.state.equals(LocationSensorService.ServiceState.STARTED)) {
            service.dataManager.stop();
            if (service.playServicesAvailable) {
                service.fusedLocator.stop();
            } else {
                service.androidLocator.stop();
            }
            // The accelerometer stays, so the detector still sees the device move.
            SensorRegistry sensors = service.sensors;
            for (Sensor sensor : new Sensor[]{sensors.slowSensor, sensors.normalDelaySensor, sensors.secondFastSensor}) {
                if (sensor != null) {
                    sensors.sensorManager.unregisterListener(sensors.sensorEventHandler, sensor);
                }
            }
            service.state = LocationSensorService.ServiceState.SAVING;
        }

        ServerDispatcher dispatcher = state.dispatcher;
        state.savedLocation = dispatcher.getLastLocation();
        SdkState.realtimeCallback.setUpdateInterval(LocationRequest.RealtimeUpdateInterval.BATTERY_SAVER);
        // The session's logs stay open for when the positioning resumes.
        dispatcher.stop(true);

        state.messenger.send(state.messageFactory.build(state.session, true, state.deviceId));
    }
}
