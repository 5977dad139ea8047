/*
 * Builds a change for a running session with the nested Builder, either from scratch or from an
 * existing update so that only one field changes. An update is either a route change (building,
 * delimited flag, points, id) or a change of devices to follow. Calling devicesToFollow on the
 * Builder selects the second kind and sets updateDevicesToFollow. The built value is passed to
 * LocationManager.updateLocationParameters together with a listener.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A change to a running positioning session: the route it is delimited by, or the devices to follow.
 */
public class LocationParametersUpdate {

    private final String buildingIdentifier;
    private final boolean locationDelimitedByRoute;
    private final List<Point> routePoints;
    private final int routeId;
    private final boolean updateDevicesToFollow;
    private final List<String> devicesToFollow;

    private LocationParametersUpdate(Builder builder) {
        this.buildingIdentifier = builder.buildingIdentifier;
        this.locationDelimitedByRoute = builder.locationDelimitedByRoute;
        // Takes the Builder's list reference; a later addRoutePoints on that Builder assigns a new
        // ArrayList, so this update's list is left as it was.
        this.routePoints = builder.routePoints;
        this.routeId = builder.routeId;
        this.updateDevicesToFollow = builder.updateDevicesToFollow;
        // Holds the same list object that was passed to the Builder's devicesToFollow.
        this.devicesToFollow = builder.devicesToFollow;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public boolean isLocationDelimitedByRoute() {
        return locationDelimitedByRoute;
    }

    public List<Point> getRoutePoints() {
        return routePoints;
    }

    public int getRouteId() {
        return routeId;
    }

    public boolean getUpdateDevicesToFollow() {
        return updateDevicesToFollow;
    }

    public List<String> getDevicesToFollow() {
        return devicesToFollow;
    }

    public static class Builder {
        /**
         * The building id starts empty, both lists start empty and routeId starts at 0, so a
         * getter returns null only if null was passed to a setter.
         */
        private String buildingIdentifier = "";
        private boolean locationDelimitedByRoute;
        private List<Point> routePoints = Collections.emptyList();
        private int routeId;
        private boolean updateDevicesToFollow;
        private List<String> devicesToFollow = Collections.emptyList();

        public Builder() {
        }

        /**
         * Starts from a built update. The lists are shared with it, but addRoutePoints and
         * devicesToFollow assign new references rather than adding to the shared lists, so the
         * source update keeps its values.
         */
        public Builder(LocationParametersUpdate update) {
            this.buildingIdentifier = update.buildingIdentifier;
            this.locationDelimitedByRoute = update.locationDelimitedByRoute;
            this.routePoints = update.routePoints;
            this.routeId = update.routeId;
            this.updateDevicesToFollow = update.updateDevicesToFollow;
            this.devicesToFollow = update.devicesToFollow;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        public Builder locationDelimitedByRoute(boolean locationDelimitedByRoute) {
            this.locationDelimitedByRoute = locationDelimitedByRoute;
            return this;
        }

        /**
         * Sets the route points.
         */
        public Builder addRoutePoints(List<Point> routePoints) {
            // A new ArrayList on each call: earlier points are dropped, later changes to the
            // caller's list do not reach the update, and a null list throws.
            this.routePoints = new ArrayList<>(routePoints);
            return this;
        }

        public Builder routeId(int routeId) {
            this.routeId = routeId;
            return this;
        }

        /**
         * Makes this an update of the devices to follow; its other fields are then ignored.
         */
        public Builder devicesToFollow(List<String> devicesToFollow) {
            // This is the only place the flag is set, and no setter clears it, so it stays set on
            // this Builder. Passing an empty list still marks the update as a devices change.
            this.updateDevicesToFollow = true;
            this.devicesToFollow = devicesToFollow;
            return this;
        }

        /**
         * No validation is done, so route fields and devices fields can both hold values; as the
         * setter's comment says, a devices update ignores the route fields.
         */
        public LocationParametersUpdate build() {
            return new LocationParametersUpdate(this);
        }
    }
}
