/*
 * Holds a computed route: the request it answers, its ordered steps, the indications over those
 * steps, the building, any restrictions and a destination POI. It also holds a map from floor
 * identifier to level, built from the floors given to the Builder. Start, end and length are not
 * stored. They are derived from the steps, falling back to the request's endpoints when there are
 * no steps. toMap flattens the whole route, including each step and indication, into nested maps.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A route answering a DirectionsRequest: its steps, the indications along them, and the building
 * it runs in.
 */
public class Route {

    /**
     * The level of each floor of the route's building, by floor identifier.
     */
    public static class RouteInfo {
        /**
         * A plain HashMap filled once in the Route constructor. A floor identifier that is missing
         * gives null on lookup.
         */
        public final Map<String, Integer> floorLevels;

        RouteInfo(Map<String, Integer> floorLevels) {
            this.floorLevels = floorLevels;
        }
    }

    private final DirectionsRequest request;
    private final List<RouteStep> steps;
    private final List<Indication> indications;
    private final Building building;
    private final RouteInfo routeInfo;
    private final List<?> restrictions;
    private final Poi poiTo;

    private Route(Builder builder) {
        this.request = builder.request;
        this.steps = builder.steps;
        this.indications = builder.indications;
        this.building = builder.building;
        this.restrictions = builder.restrictions;
        this.poiTo = builder.poiTo;
        // When two floors share an identifier, the later floor's level replaces the earlier one.
        // With no floors given, the map is empty.
        Map<String, Integer> floorLevels = new HashMap<>();
        for (Floor floor : builder.buildingFloors) {
            floorLevels.put(floor.getIdentifier(), floor.getLevel());
        }
        this.routeInfo = new RouteInfo(floorLevels);
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * The step at this index of {@link #getSteps()}.
     */
    public RouteStep getStep(int index) {
        return steps.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException when the route has no steps, so callers check getSteps
     * first or use getTo.
     */
    public RouteStep getLastStep() {
        return steps.get(steps.size() - 1);
    }

    public Point getFrom() {
        // An empty step list falls back to the request's origin, so a request must be set before
        // getFrom is called on a route with no steps.
        return steps.isEmpty() ? request.getFrom() : steps.get(0).getFrom();
    }

    public Point getTo() {
        return steps.isEmpty() ? request.getTo() : getLastStep().getTo();
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public Building getBuilding() {
        return building;
    }

    /**
     * Metres, along all steps.
     */
    public double getDistance() {
        // Sums the distances of the steps. A route with no steps has distance 0.
        double distance = 0;
        for (RouteStep step : steps) {
            distance += step.getDistance();
        }
        return distance;
    }

    /**
     * The first indication that starts after the step with this id, or {@link Indication#END}.
     */
    public Indication indicationForNextStep(int stepId) {
        // Scans in list order and returns the first indication whose origin step index is greater
        // than or equal to stepId, so the list must be sorted by origin. For example, with origins
        // 0, 3 and 5, stepId 4 gives the indication at 5, and stepId 3 gives the one at 3. A
        // stepId beyond every origin gives END.
        for (Indication indication : indications) {
            if (indication.getStepIdxOrigin() >= stepId) {
                return indication;
            }
        }
        return Indication.END;
    }

    /**
     * from, to (see {@link Point#toMap()}), distance, buildingIdentifier, steps, indications,
     * restrictions and poiToIdentifier.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("from", getFrom().toMap());
        map.put("to", getTo().toMap());
        map.put("distance", getDistance());
        // Uses the building's identifier when a building is set, and otherwise the building named
        // by the route's start point, which may be null.
        map.put("buildingIdentifier", building == null ? getFrom().getBuildingIdentifier() : building.getIdentifier());
        List<Map<String, Object>> stepMaps = new ArrayList<>();
        for (RouteStep step : steps) {
            stepMaps.add(step.toMap());
        }
        map.put("steps", stepMaps);
        List<Map<String, Object>> indicationMaps = new ArrayList<>();
        for (Indication indication : indications) {
            indicationMaps.add(indication.toMap());
        }
        map.put("indications", indicationMaps);
        // Restrictions go into the map as the same list, not converted to maps.
        map.put("restrictions", restrictions);
        // When no destination POI is set, the key is still present with a null value.
        map.put("poiToIdentifier", poiTo == null ? null : poiTo.getIdentifier());
        return map;
    }

    public static class Builder {
        private DirectionsRequest request;
        private List<RouteStep> steps = Collections.emptyList();
        private List<Indication> indications = Collections.emptyList();
        private Building building;
        private List<Floor> buildingFloors = Collections.emptyList();
        private List<?> restrictions = Collections.emptyList();
        private Poi poiTo;

        public Builder request(DirectionsRequest request) {
            this.request = request;
            return this;
        }

        public Builder steps(List<RouteStep> steps) {
            this.steps = steps;
            return this;
        }

        public Builder indications(List<Indication> indications) {
            this.indications = indications;
            return this;
        }

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        /**
         * A null argument is ignored, so the floors keep their previous value, an empty list by
         * default, and the constructor can always iterate them. The other setters store null as
         * given.
         */
        public Builder buildingFloors(List<Floor> buildingFloors) {
            if (buildingFloors != null) {
                this.buildingFloors = buildingFloors;
            }
            return this;
        }

        public Builder restrictions(List<?> restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        public Builder poiTo(Poi poiTo) {
            this.poiTo = poiTo;
            return this;
        }

        public Route build() {
            return new Route(this);
        }
    }
}
