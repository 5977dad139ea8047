package es.zaltaren.sdk.internal;

/**
 * The fused altimeter at a time in ms (see TravelModesImpl.Sensors.getDataAltimeter).
 */
public class AltimeterData {
    public final long timestamp;
    public final float[] values;

    public AltimeterData(long timestamp, float[] values) {
        this.timestamp = timestamp;
        this.values = values;
    }
}
