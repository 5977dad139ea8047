package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph of a route, one edge per step, that locations are placed on; a location farther than
 * maxDistance (metres) from it is outside the route.
 */
public class RouteTracker {

    public final Route route;
    public final double maxDistance;
    public final NodeGraph<Point, GraphEdge<Point>> locator;

    public RouteTracker(Route route, double maxDistance) {
        this.route = route;
        this.maxDistance = maxDistance;
        List<GraphEdge<Point>> edges = new ArrayList<>();
        for (RouteStep step : route.getSteps()) {
            edges.add(new GraphEdge<>(step.getFrom(), step.getTo()));
        }
        this.locator = new NodeGraph<>(new Graph<>(edges));
    }

    /**
     * A location placed on the route: the step it is on (at a point two steps share, the later
     * one), what is left of that step and of the route, and the building's frame to turn the
     * placed point into a geographic one.
     */
    public static class RouteProjection {

        public final RouteStep routeStep;
        public final double distanceToStepEnd;
        public final double distanceToGoal;
        public final NodeGraph.NodeEntry<?, ?> nearest;
        public final CoordinateConverter origin;

        public RouteProjection(Route route, NodeGraph.NodeEntry<?, ?> nearest) {
            List<RouteStep> steps = route.getSteps();
            int index = 0;
            for (int i = 0; i < steps.size(); i++) {
                for (GraphEdge<?> edge : nearest.edges) {
                    if (edge.getFrom() == steps.get(i).getFrom() && edge.getTo() == steps.get(i).getTo()) {
                        index = i;
                    }
                }
            }
            this.routeStep = steps.get(index);
            this.nearest = nearest;
            this.distanceToStepEnd = nearest.position.distanceTo(routeStep.getTo().getCartesianCoordinate());
            double distanceToGoal = distanceToStepEnd;
            for (int i = index + 1; i < steps.size(); i++) {
                distanceToGoal += steps.get(i).getDistance();
            }
            this.distanceToGoal = distanceToGoal;
            Building building = route.getBuilding();
            this.origin = new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        }
    }
}
