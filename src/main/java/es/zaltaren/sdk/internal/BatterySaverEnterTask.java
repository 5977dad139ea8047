/*
 * Puts the battery saver back into movement mode. It does nothing if the detector no longer has a
 * listener or if the mode is already MOVEMENT. When the location service is in SAVING, it shows
 * the foreground notification again, restarts a location provider, registers the motion sensors
 * again at their working rates and marks the service STARTED. It then resets the timer and, if a
 * last location exists, sets the realtime upload interval and the server's cached location.
 * Finally it restarts the server dispatcher with its current request and sends a status message.
 */
package es.zaltaren.sdk.internal;

import android.app.Notification;
import android.hardware.Sensor;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

public class BatterySaverEnterTask implements Runnable {
    public final MotionStabilityDetector detector;

    public BatterySaverEnterTask(MotionStabilityDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        if (!MotionStabilityDetector.hasListener(detector)) {
            return;
        }

        // The cast expects the detector's listener to be a BatterySaver.DetectorListener. Any
        // other listener type throws ClassCastException here.
        BatterySaver outer = ((BatterySaver.DetectorListener) detector.listener).outer;
        String tag = outer.tag;
        BatterySaverController state = outer.controller;
        // Because of this check, running the task again after a switch to movement has no effect.
        if (state.mode.equals(BatterySaverController.Mode.MOVEMENT)) {
            return;
        }

        EventTracker.logEvent("BatterySaver: onEnterRun", "time_measurement");

        state.mode = BatterySaverController.Mode.MOVEMENT;

        LocationSensorService service = state.service;
        if (service.state.equals(LocationSensorService.ServiceState.SAVING)) {
            ScanController notifier = service.dataManager;
            Notification notification = ForegroundNotificationHolder.notification;
            boolean notifyForeground = Features.useWifi;
            boolean notifyOngoing = Features.useBle;
            notifier.showNotification(notification, notifyForeground, notifyOngoing, Features.autoEnableBleDuringPositioning);
            // The fused provider is used when Play services are available, and the platform GPS
            // provider otherwise. Each provider's start returns early if it is already running.
            if (service.playServicesAvailable) {
                service.fusedLocator.start();
            } else {
                service.androidLocator.start();
            }
            // Re-register the motion sensors at their working rates
            SensorRegistry sensors = service.sensors;
            Sensor slowSensor = sensors.slowSensor;
            if (slowSensor != null) {
                // The rate is a period in microseconds, so 100000 µs is about 10 Hz and 5000 µs is
                // about 200 Hz.
                sensors.sensorManager.registerListener(sensors.sensorEventHandler, slowSensor, 100000);
            }
            Sensor firstFastSensor = sensors.fastSensor;
            if (firstFastSensor != null) {
                sensors.sensorManager.registerListener(sensors.sensorEventHandler, firstFastSensor, 5000);
            }
            Sensor normalRateSensor = sensors.normalDelaySensor;
            if (normalRateSensor != null) {
                // SensorManager reads a value from 0 to 3 as a SENSOR_DELAY constant rather than
                // microseconds, and 3 is SENSOR_DELAY_NORMAL.
                sensors.sensorManager.registerListener(sensors.sensorEventHandler, normalRateSensor, 3);
            }
            Sensor secondFastSensor = sensors.secondFastSensor;
            if (secondFastSensor != null) {
                sensors.sensorManager.registerListener(sensors.sensorEventHandler, secondFastSensor, 5000);
            }
            service.state = LocationSensorService.ServiceState.STARTED;
        }

        Location lastLocation = state.dispatcher.getLastLocation();
        state.resetTimer();
        if (lastLocation != null) {
            // The interval comes from the dispatcher's current location request, so realtime
            // uploads follow whatever request is active.
            SdkState.realtimeCallback.setUpdateInterval(state.dispatcher.getLocationRequest().getRealtimeUpdateInterval());
            ServerDispatcher dispatcher = state.dispatcher;
            Location savedLocation = state.savedLocation;
            ServerBase serverBase = dispatcher.getActiveServer();
            // The saved location is queued as the cached location of the server base only when a
            // last location exists.
            if (savedLocation != null) {
                serverBase.useCachedLocation = true;
                serverBase.cachedLocation = savedLocation;
            }
        }

        ServerDispatcher dispatcher = state.dispatcher;
        dispatcher.start(dispatcher.getLocationRequest(), true);

        // The sink is cast to StatusMessageSender when sending, so any other MessageSink
        // implementation fails with ClassCastException.
        MessageSink sink = state.messenger;
        Messages.ZaltarenMessage msg = state.messageFactory.build(state.session, false, state.deviceId);

        ((StatusMessageSender) sink).send(msg);
    }
}
