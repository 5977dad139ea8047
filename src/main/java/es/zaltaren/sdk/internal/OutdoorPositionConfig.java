package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.OutdoorLocationOptions;

/**
 * The indoor/outdoor thresholds of a building's model (outdoor-thresholds.json).
 */
public class OutdoorPositionConfig {

    /** Rows In, Out; columns In, Out. */
    public static final float[][] DEFAULT_CONFUSION_MATRIX = {{1f, 0f}, {0f, 1f}};

    public final float maxIndoorProbability;
    public final float[][] confusionMatrix;
    public final float minOutdoorProbability;

    public OutdoorPositionConfig(float maxIndoorProbability, float[][] confusionMatrix, float minOutdoorProbability) {
        this.maxIndoorProbability = maxIndoorProbability;
        this.confusionMatrix = confusionMatrix;
        this.minOutdoorProbability = minOutdoorProbability;
    }

    /** Milliseconds between outdoor position updates. */
    public int interval;
    public EnvironmentSelector.PositioningMode environment = EnvironmentSelector.PositioningMode.OUTDOOR;

    /**
     * The default thresholds with the request's update interval; positioning starts outdoors.
     */
    public static OutdoorPositionConfig fromOptions(OutdoorLocationOptions options) {
        OutdoorPositionConfig config = new OutdoorPositionConfig(0.5f, DEFAULT_CONFUSION_MATRIX, 0.5f);
        config.interval = options.getUpdateInterval() == null ? 0 : options.getUpdateInterval();
        return config;
    }
}
