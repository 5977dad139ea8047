package es.zaltaren.sdk.internal;

/**
 * One magnetic-field reading: its time in ms, the values, the seconds since the previous one and
 * the sensor's accuracy.
 */
public class MagneticFieldData {
    public final long timestamp;
    public final float[] values;
    public final float timeDelta;
    public final int accuracy;

    public MagneticFieldData(long timestamp, float[] values, float timeDelta, int accuracy) {
        this.timestamp = timestamp;
        this.values = values;
        this.timeDelta = timeDelta;
        this.accuracy = accuracy;
    }

    public MagneticFieldData(long timestamp, float[] values) {
        this(timestamp, values, 0f, 0);
    }
}
