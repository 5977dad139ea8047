package es.zaltaren.sdk.internal;

/**
 * One barometer reading: its time in ms, the pressure in hPa and the seconds since the previous
 * one.
 */
public class AltitudeData {
    public final long timestamp;
    public final float pressure;
    public final float timeDelta;

    public AltitudeData(long timestamp, float pressure, float timeDelta) {
        this.timestamp = timestamp;
        this.pressure = pressure;
        this.timeDelta = timeDelta;
    }
}
