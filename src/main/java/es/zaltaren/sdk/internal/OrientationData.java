package es.zaltaren.sdk.internal;

/**
 * The fused orientation at a time in ms (see TravelModesImpl.Sensors.getData), with whether the
 * phone is held in the hand and whether the compass is being calibrated.
 */
public class OrientationData {
    public final long timestamp;
    public final float[] values;
    public boolean phoneInHand;
    public boolean calibrating;

    public OrientationData(long timestamp, float[] values) {
        this.timestamp = timestamp;
        this.values = values;
    }
}
