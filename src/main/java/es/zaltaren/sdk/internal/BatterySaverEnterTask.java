package es.zaltaren.sdk.internal;

import android.app.Notification;
import android.hardware.Sensor;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

/**
 * Leaves battery saving: switches to MOVEMENT, restarts the provider and sensors if they were
 * paused, resumes dispatching and sends a message.
 */
public class BatterySaverEnterTask implements Runnable {
    public final MotionStabilityDetector detector;

    public BatterySaverEnterTask(MotionStabilityDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        // Without a detector listener there is no BatterySaver to resume, so nothing happens.
        if (!MotionStabilityDetector.hasListener(detector)) {
            return;
        }

        BatterySaver outer = ((BatterySaver.DetectorListener) detector.listener).outer;
        String tag = outer.tag;
        BatterySaverController state = (BatterySaverController) outer.controller;
        // Already in MOVEMENT means nothing to do, so repeated runs have no effect.
        if (state.mode.equals(BatterySaverController.Mode.MOVEMENT)) {
            return;
        }

        EventTracker.logEvent("BatterySaver: onEnterRun", "time_measurement");

        state.mode = BatterySaverController.Mode.MOVEMENT;

        SensorService service = state.service;
        // Providers and sensors are restarted only from SAVING. Setting STARTED below keeps a
        // later run from registering them again.
        if (service.status.equals(SensorService.Status.SAVING)) {
            ForegroundNotifier notifier = service.notifier;
            Notification notification = NotificationHolder.notification;
            boolean notifyForeground = Features.notifyForeground;
            boolean notifyOngoing = Features.notifyOngoing;
            notifier.update(notification, notifyForeground, notifyOngoing, Features.notifyQuiet);
            // Exactly one of the two providers is restarted.
            if (service.useSecondaryProvider) {
                service.secondaryProvider.start();
            } else {
                service.primaryProvider.start();
            }
            // Re-register the motion sensors at their working rates
            MotionSensors sensors = service.sensors;
            Sensor slowSensor = sensors.slowSensor;
            if (slowSensor != null) {
                // The last argument is the sampling period in microseconds: 100000 µs is 100 ms
                // (10 Hz) and 5000 µs is 5 ms (200 Hz).
                sensors.sensorManager.registerListener(sensors.listener, slowSensor, 100000);
            }
            Sensor firstFastSensor = sensors.firstFastSensor;
            if (firstFastSensor != null) {
                sensors.sensorManager.registerListener(sensors.listener, firstFastSensor, 5000);
            }
            Sensor normalRateSensor = sensors.normalRateSensor;
            if (normalRateSensor != null) {
                // 3 is the value of SensorManager.SENSOR_DELAY_NORMAL, a rate constant rather than
                // a period.
                sensors.sensorManager.registerListener(sensors.listener, normalRateSensor, 3);
            }
            Sensor secondFastSensor = sensors.secondFastSensor;
            if (secondFastSensor != null) {
                sensors.sensorManager.registerListener(sensors.listener, secondFastSensor, 5000);
            }
            service.status = SensorService.Status.STARTED;
        }

        Location lastLocation = state.dispatcher.lastLocation;
        // The timer is reset whether or not a last location exists.
        state.resetTimer();
        if (lastLocation != null) {
            SdkState.repository.setUpdateInterval(state.dispatcher.locationRequest.getRealtimeUpdateInterval());
            LocationDispatcher dispatcher = state.dispatcher;
            Location savedLocation = state.savedLocation;
            ServerBase serverBase = dispatcher.serverBase;
            // The saved location is queued as pending on the server base only when a last location
            // exists.
            if (savedLocation != null) {
                serverBase.hasPendingLocation = true;
                serverBase.pendingLocation = savedLocation;
            }
        }

        LocationDispatcher dispatcher = state.dispatcher;
        dispatcher.start(dispatcher.locationRequest, true);

        MessageSink sink = state.messenger;
        Messages.ZaltarenMessage msg = state.messageFactory.build(state.session, false, state.data);

        ((DefaultMessageSink) sink).send(msg);
    }
}
