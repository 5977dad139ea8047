/*
 * Wraps a list of location fixes, made through the nested Builder, whose default is an empty
 * immutable list.
 */
package es.zaltaren.sdk.model.realtime;

import es.zaltaren.sdk.model.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * The latest positions of the devices being followed.
 */
public class RealTimeData {

    /**
     * The list passed to the builder is stored without a copy, so later changes to it show through
     * getLocations.
     */
    private final List<Location> locations;

    private RealTimeData(Builder builder) {
        this.locations = builder.locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public static class Builder {
        private List<Location> locations = Collections.emptyList();

        public Builder locations(List<Location> locations) {
            this.locations = locations;
            return this;
        }

        public RealTimeData build() {
            return new RealTimeData(this);
        }
    }
}
