/*
 * Holds the app's settings for global positioning as an immutable value made by the nested
 * Builder. Every setting but the SNR override flag is boxed, so null marks one the app left open.
 * The Builder's setters take primitives, so once set a value can't go back to null; the detector
 * is the exception because its setter takes the enum. A Builder made from existing options copies
 * them all, so a copy with a few settings changed can be built without touching the original.
 */
package es.zaltaren.sdk.location;

import java.io.Serializable;
import java.util.Objects;

/**
 * Options of global (indoor and outdoor) positioning. A null value is left to remote configuration
 * or its default.
 */
public class OutdoorLocationOptions implements Serializable {

    /**
     * How the building the user enters is found.
     */
    public enum BuildingDetector {
        /**
         * Detects by GPS proximity alone: neither Wi-Fi nor BLE scanning is flagged.
         */
        GPS_PROXIMITY(false, false),
        /**
         * Flags both scan kinds, so useWifi and useBle both return true.
         */
        WIFI_AND_BLE(true, true),
        WIFI(true, false),
        BLE(false, true);

        /**
         * Each constant fixes which radio scans it needs; callers can test useWifi and useBle
         * instead of listing constants.
         */
        private final boolean wifi;
        private final boolean ble;

        BuildingDetector(boolean wifi, boolean ble) {
            this.wifi = wifi;
            this.ble = ble;
        }

        public boolean useWifi() {
            return wifi;
        }

        public boolean useBle() {
            return ble;
        }
    }

    /**
     * Null means the app chose no detector; the Builder's setter accepts null, so it can be
     * cleared again.
     */
    private final BuildingDetector buildingDetector;
    private final Boolean scansBasedDetectorAlwaysOn;
    private final Boolean useGeofencesInBuildingSelector;
    private final Integer computeInterval;
    private final Integer updateInterval;
    private final Integer minimumOutdoorLocationAccuracy;
    private final Boolean outdoorPositionsEnabled;
    private final Float averageSnrThreshold;
    private final Boolean centerPositionInBuildingDuringTransition;
    private final Boolean enableOpenSkyDetector;
    /**
     * Primitive, unlike the other settings: it has no unset state and is false unless the Builder
     * sets it.
     */
    private final boolean overrideSnrServervalue;

    /**
     * Copies the Builder's current values, so later Builder changes don't reach an instance
     * already built.
     */
    private OutdoorLocationOptions(Builder builder) {
        this.buildingDetector = builder.buildingDetector;
        this.scansBasedDetectorAlwaysOn = builder.scansBasedDetectorAlwaysOn;
        this.useGeofencesInBuildingSelector = builder.useGeofencesInBuildingSelector;
        this.computeInterval = builder.computeInterval;
        this.updateInterval = builder.updateInterval;
        this.minimumOutdoorLocationAccuracy = builder.minimumOutdoorLocationAccuracy;
        this.outdoorPositionsEnabled = builder.outdoorPositionsEnabled;
        this.averageSnrThreshold = builder.averageSnrThreshold;
        this.centerPositionInBuildingDuringTransition = builder.centerPositionInBuildingDuringTransition;
        this.enableOpenSkyDetector = builder.enableOpenSkyDetector;
        this.overrideSnrServervalue = builder.overrideSnrServervalue;
    }

    public BuildingDetector getBuildingDetector() {
        return buildingDetector;
    }

    public Boolean isScansBasedDetectorAlwaysOn() {
        return scansBasedDetectorAlwaysOn;
    }

    public Boolean useGeofencesInBuildingSelector() {
        return useGeofencesInBuildingSelector;
    }

    /**
     * Milliseconds between outdoor position computations.
     */
    public Integer getComputeInterval() {
        return computeInterval;
    }

    /**
     * Milliseconds between outdoor position updates.
     */
    public Integer getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Metres.
     */
    public Integer getMinimumOutdoorLocationAccuracy() {
        return minimumOutdoorLocationAccuracy;
    }

    public Boolean isOutdoorPositionsEnabled() {
        return outdoorPositionsEnabled;
    }

    public Float getAverageSnrThreshold() {
        return averageSnrThreshold;
    }

    public Boolean centerPositionInBuildingDuringTransition() {
        return centerPositionInBuildingDuringTransition;
    }

    public Boolean enableOpenSkyDetector() {
        return enableOpenSkyDetector;
    }

    /**
     * True when the app's own options set the SNR threshold: the detected building's outdoor
     * thresholds are then not fetched. A threshold from the defaults or remote configuration
     * doesn't count.
     */
    public boolean overrideSnrServervalue() {
        return overrideSnrServervalue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OutdoorLocationOptions)) return false;
        OutdoorLocationOptions that = (OutdoorLocationOptions) o;
        // Enum constants are singletons, so == suffices for the detector. Objects.equals treats
        // two nulls as equal, so two options that both left a setting open match. The instanceof
        // test also returns false for null.
        return buildingDetector == that.buildingDetector
                && Objects.equals(scansBasedDetectorAlwaysOn, that.scansBasedDetectorAlwaysOn)
                && Objects.equals(useGeofencesInBuildingSelector, that.useGeofencesInBuildingSelector)
                && Objects.equals(computeInterval, that.computeInterval)
                && Objects.equals(updateInterval, that.updateInterval)
                && Objects.equals(minimumOutdoorLocationAccuracy, that.minimumOutdoorLocationAccuracy)
                && Objects.equals(outdoorPositionsEnabled, that.outdoorPositionsEnabled)
                && Objects.equals(averageSnrThreshold, that.averageSnrThreshold)
                && Objects.equals(centerPositionInBuildingDuringTransition, that.centerPositionInBuildingDuringTransition)
                && Objects.equals(enableOpenSkyDetector, that.enableOpenSkyDetector)
                && overrideSnrServervalue == that.overrideSnrServervalue;
    }

    @Override
    public int hashCode() {
        // Hashes only three of the settings. Since equals compares those too, equal options still
        // hash alike, while options differing only in other settings share a hash.
        return Objects.hash(buildingDetector, computeInterval, updateInterval);
    }

    @Override
    public String toString() {
        // Lists every setting except the SNR override flag.
        return "OutdoorLocationOptions{buildingDetector=" + buildingDetector + ", scansBasedDetectorAlwaysOn="
                + scansBasedDetectorAlwaysOn + ", useGeofencesInBuildingSelector=" + useGeofencesInBuildingSelector
                + ", computeInterval=" + computeInterval + ", updateInterval=" + updateInterval
                + ", minimumOutdoorLocationAccuracy=" + minimumOutdoorLocationAccuracy + ", outdoorPositionsEnabled="
                + outdoorPositionsEnabled + ", averageSnrThreshold=" + averageSnrThreshold
                + ", centerPositionInBuildingDuringTransition=" + centerPositionInBuildingDuringTransition
                + ", enableOpenSkyDetector=" + enableOpenSkyDetector + '}';
    }

    /**
     * Starts with every setting null and the override flag false, unless made from existing
     * options. Each setter returns this so calls chain.
     */
    public static class Builder {
        private BuildingDetector buildingDetector;
        private Boolean scansBasedDetectorAlwaysOn;
        private Boolean useGeofencesInBuildingSelector;
        private Integer computeInterval;
        private Integer updateInterval;
        private Integer minimumOutdoorLocationAccuracy;
        private Boolean outdoorPositionsEnabled;
        private Float averageSnrThreshold;
        private Boolean centerPositionInBuildingDuringTransition;
        private Boolean enableOpenSkyDetector;
        private boolean overrideSnrServervalue;

        public Builder() {
        }

        /**
         * Takes all eleven values, the override flag included, so calling build() at once gives
         * options equal to the source.
         */
        public Builder(OutdoorLocationOptions options) {
            this.buildingDetector = options.buildingDetector;
            this.scansBasedDetectorAlwaysOn = options.scansBasedDetectorAlwaysOn;
            this.useGeofencesInBuildingSelector = options.useGeofencesInBuildingSelector;
            this.computeInterval = options.computeInterval;
            this.updateInterval = options.updateInterval;
            this.minimumOutdoorLocationAccuracy = options.minimumOutdoorLocationAccuracy;
            this.outdoorPositionsEnabled = options.outdoorPositionsEnabled;
            this.averageSnrThreshold = options.averageSnrThreshold;
            this.centerPositionInBuildingDuringTransition = options.centerPositionInBuildingDuringTransition;
            this.enableOpenSkyDetector = options.enableOpenSkyDetector;
            this.overrideSnrServervalue = options.overrideSnrServervalue;
        }

        public Builder buildingDetector(BuildingDetector buildingDetector) {
            this.buildingDetector = buildingDetector;
            return this;
        }

        /**
         * The primitive is boxed on store, so after this call the setting is never null.
         */
        public Builder scansBasedDetectorAlwaysOn(boolean value) {
            this.scansBasedDetectorAlwaysOn = value;
            return this;
        }

        public Builder useGeofencesInBuildingSelector(boolean value) {
            this.useGeofencesInBuildingSelector = value;
            return this;
        }

        /**
         * Milliseconds, as getComputeInterval reads it. No range check is made, so zero or
         * negative values pass into the built options.
         */
        public Builder computeInterval(int computeInterval) {
            this.computeInterval = computeInterval;
            return this;
        }

        public Builder updateInterval(int updateInterval) {
            this.updateInterval = updateInterval;
            return this;
        }

        public Builder minimumOutdoorLocationAccuracy(int accuracy) {
            this.minimumOutdoorLocationAccuracy = accuracy;
            return this;
        }

        public Builder enableOutdoorPositions(boolean value) {
            this.outdoorPositionsEnabled = value;
            return this;
        }

        /**
         * Storing a threshold here doesn't set the override flag; overrideSnrServervalue must be
         * called on its own.
         */
        public Builder averageSnrThreshold(float threshold) {
            this.averageSnrThreshold = threshold;
            return this;
        }

        public Builder centerPositionInBuildingDuringTransition(boolean value) {
            this.centerPositionInBuildingDuringTransition = value;
            return this;
        }

        public Builder enableOpenSkyDetector(boolean value) {
            this.enableOpenSkyDetector = value;
            return this;
        }

        /**
         * Set when the merge with the remote configuration takes the app's own SNR threshold.
         */
        public Builder overrideSnrServervalue(boolean value) {
            this.overrideSnrServervalue = value;
            return this;
        }

        /**
         * Can be called more than once; each call gives a new instance with the values held at
         * that moment.
         */
        public OutdoorLocationOptions build() {
            return new OutdoorLocationOptions(this);
        }
    }
}
