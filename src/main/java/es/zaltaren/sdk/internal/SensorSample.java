package es.zaltaren.sdk.internal;

/**
 * One accelerometer reading: its time in ms, the values and the seconds since the previous one.
 */
public class SensorSample {
    public final long timestamp;
    public final float[] values;
    public final float timeDelta;

    public SensorSample(long timestamp, float[] values, float timeDelta) {
        this.timestamp = timestamp;
        this.values = values;
        this.timeDelta = timeDelta;
    }
}
