/*
 * Narrows positioning to beacons with one UUID. The filter is built through its Builder and
 * compared by that UUID alone.
 */
package es.zaltaren.sdk.model.location;

import java.io.Serializable;

/**
 * Restricts positioning to the beacons of one UUID.
 */
public class BeaconFilter implements Serializable {

    private final String uuid;

    private BeaconFilter(Builder builder) {
        this.uuid = builder.uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        // Filters are equal when their UUIDs are equal, and two filters built without a UUID are
        // equal to each other.
        return o instanceof BeaconFilter && java.util.Objects.equals(uuid, ((BeaconFilter) o).uuid);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        // Returns the bare UUID, which is null when the builder never set one.
        return uuid;
    }

    public static class Builder {
        private String uuid;

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilter build() {
            return new BeaconFilter(this);
        }
    }
}
