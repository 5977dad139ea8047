package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Messages;

/**
 * State of a BatterySaver: the mode, what it pauses and resumes, the location kept while saving,
 * and the POWER_SAVE status messages it sends.
 */
public class BatterySaverController {

    public enum Mode {MOVEMENT, STILL}

    public Mode mode = Mode.MOVEMENT;
    public final LocationSensorService service;
    public final ServerDispatcher dispatcher;
    public final MessageSink messenger;
    public final MotionStabilityDetector detector;
    public final MessageFactory messageFactory = new MessageFactory();
    /**
     * The last location when saving began, handed back to the positioning when it resumes.
     */
    public Location savedLocation;
    public long session;
    public long deviceId;

    public BatterySaverController(LocationSensorService service, ServerDispatcher dispatcher,
                                  MessageSink messenger, MotionStabilityDetector detector) {
        this.service = service;
        this.dispatcher = dispatcher;
        this.messenger = messenger;
        this.detector = detector;
    }

    /**
     * The detector's stillness window starts again from the next sample.
     */
    public void resetTimer() {
        detector.handler.post(new Runnable() {
            @Override
            public void run() {
                detector.samples.clear();
                detector.windowStartTime = 0;
            }
        });
    }

    public static class MessageFactory {
        /**
         * A POWER_SAVE status of the session started at session, for the device mac.
         */
        public Messages.ZaltarenMessage build(long session, boolean active, long mac) {
            return Messages.ZaltarenMessage.newBuilder()
                    .setTimestamp(System.currentTimeMillis())
                    .setMac(mac)
                    .setTimestampSession(session)
                    .setStatus(Messages.Status.newBuilder().setFeature(Messages.Feature.newBuilder()
                            .setFeature(Messages.Feature.Features.POWER_SAVE)
                            .setActive(active)))
                    .build();
        }
    }
}
