package es.zaltaren.sdk.internal;

/**
 * One gyroscope reading: its time in ms, the values, the seconds since the previous one and the
 * Android sensor type (calibrated or uncalibrated gyroscope).
 */
public class GyroscopeData {
    public final long timestamp;
    public final float[] values;
    public final float timeDelta;
    public final int sensorType;

    public GyroscopeData(long timestamp, float[] values, float timeDelta, int sensorType) {
        this.timestamp = timestamp;
        this.values = values;
        this.timeDelta = timeDelta;
        this.sensorType = sensorType;
    }
}
