package es.zaltaren.sdk.internal;

/**
 * A detector of the device's motion (MotionStabilityDetector); its Listener is the one its tasks
 * act for.
 */
public interface MotionDetector {
    interface Listener {}
}
