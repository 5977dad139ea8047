package es.zaltaren.sdk.internal;

import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;

/**
 * Battery saver of a positioning session that asks for it: while its MotionStabilityDetector finds
 * the device still, BatterySaverExitTask pauses scanning, the location provider, most motion
 * sensors and the dispatcher; on motion BatterySaverEnterTask resumes them.
 */
public class BatterySaver {
    public final String tag = "BatterySaver";
    public final BatterySaverController controller;
    public final MotionStabilityDetector detector;

    public BatterySaver(LocationSensorService service, ServerDispatcher dispatcher, MessageSink messenger, Handler handler) {
        this.detector = new MotionStabilityDetector(handler, handler, LocationSensors.getInstance());
        this.controller = new BatterySaverController(service, dispatcher, messenger, detector);
    }

    /**
     * Call once the session's sensors run: the detector then gets the accelerometer samples.
     */
    public void start() {
        controller.session = controller.dispatcher.getTimestampSession();
        controller.deviceId = ZaltarenSdk.getDeviceID();
        detector.listener = new DetectorListener(this);
        LocationSensors.getInstance().addListener(detector);
    }

    public void stop() {
        detector.listener = null;
        LocationSensors.getInstance().listeners.remove(detector);
    }

    public static class DetectorListener implements MotionDetector.Listener {
        public final BatterySaver outer;

        public DetectorListener(BatterySaver outer) {
            this.outer = outer;
        }
    }
}
