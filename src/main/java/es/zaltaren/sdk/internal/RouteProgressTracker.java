/*
 * Turns each location update into navigation progress along the requested route. A floor filter
 * can first hold updates back. Otherwise the user is projected onto the nearest edge of the route
 * graph on the same floor, and the projection gives the route step and the distances to the step
 * end and to the goal. Arrival ends the update early. Otherwise the current and next indications
 * are chosen, possibly moving ahead to a later step, and then throttled, rounded and emitted in a
 * NavigationProgress that is kept in lastProgress. When the emitted indication is CHANGE_FLOOR, a
 * FloorLockFilter is installed for later updates.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RouteProgressTracker extends BaseNavigator {

    /**
     * Builds the indications for a slice of route steps in calculateStepIndication.
     */
    public IndicationBuilder indicationBuilder = new IndicationBuilder();

    /**
     * Compared by identity with PASS_THROUGH to decide whether a new floor lock may be installed.
     */
    public LocationFilters.LocationFilter floorFilter = LocationFilters.PASS_THROUGH;

    /**
     * Last millis the indications were updated
     */
    public long lastIndicationTime = 0;

    /**
     * With no earlier progress, the first full update always takes fresh indications.
     */
    public RouteProgressTracker(NavigationRequest request) {
        super(request);
        lastProgress = null;
    }

    public Indication calculateStepIndication(RouteStep routeStep, Location location,
                                                 Indication eventIndication, double distance) {
        // The stepIdxOrigin of the event marks where the slice of steps ends.
        int stepIndicatorId = eventIndication.getStepIdxOrigin();

        //Calculate accumulated distance
        int routeStepId = routeStep.getId(); //Step id real value
        // Step ids are used one above list indices. Example: step id 3 with an event origin of 5
        // takes subList(2, 5), which holds list indices 2 to 4.
        int initialStep = routeStepId - 1;

        int finalStep;
        if (eventIndication == Indication.END) {
            finalStep = request.getRoute().getLastStep().getId(); //The last route step id
        } else {
            finalStep = stepIndicatorId;
        }
        // A start past the end means the route is finished, so EMPTY is returned instead of
        // calling subList.
        if (initialStep > finalStep) {
            return Indication.EMPTY; // No indications for 'route is ended', just an END event
        }
        List<RouteStep> routeSteps = request.getRoute().getSteps().subList(initialStep, finalStep);

        // Without a floor level mapping no indications can be built, and EMPTY is returned.
        Map<String, Integer> levelMapping = request.getRoute().getRouteInfo().floorLevels;

        if (levelMapping != null) {
            List<Indication> computedIndications = indicationBuilder.buildIndications(
                    routeSteps, levelMapping, location.getCartesianBearing());

            //compute distance
            if (computedIndications.size() >= 1) {

                // When the first indication spans several steps, the distances of sublist elements
                // 1 to length-1 are added to distance. Example: origin 2 and destination 4 give a
                // length of 3, which adds elements 1 and 2.
                if (computedIndications.get(0).getStepIdxOrigin() != computedIndications.get(0).getStepIdxDestination()) {
                    // Indication between steps

                    int initialStep2 = computedIndications.get(0).getStepIdxOrigin();
                    int finalStep2 = computedIndications.get(0).getStepIdxDestination() + 1;
                    int lenght = finalStep2 - initialStep2;
                    if (lenght > 0) {
                        for (int i = 1; i < lenght; i++) {
                            // No need to add first step, we have already passed it
                            distance += routeSteps.get(i).getDistance();
                        }

                    }


                }

                // Overwrites the distance on the returned indication itself.
                computedIndications.get(0).setDistance(distance);

                return computedIndications.get(0);
            } else {
                return Indication.EMPTY; // No more indications, see comment above.
            }
        } else {
            return Indication.EMPTY; // Error;
        }
    }


    /**
     * Intercepts location callbacks from the user
     *
     * @param location             of the user
     * @param navigationListener   forwards the callback
     */
    @Override
    public void onLocationUpdate(NavigationState navigationState, Location location,
                                 NavigationListener navigationListener) {

        // Check if we have idle floor checks
        floorFilter.update(location);
        // While the filter is closed, the last progress is re-sent with only the bearing, pitch
        // and roll taken from the new location, and its route position stays as it was. If no
        // progress exists yet, nothing is sent.
        if (!floorFilter.isOpen()) {
            if (lastProgress != null) {
                lastProgress = new NavigationProgress.Builder(lastProgress)
                    .closestLocationInRoute(new Location.Builder(lastProgress.getClosestLocationInRoute())
                            .cartesianBearing(
                                    location.getBearing(),
                                    location.getCartesianBearing(),
                                    location.getBearingQuality())
                            .pitch(location.getPitch())
                            .roll(location.getRoll())
                    .build()).build();
                navigationListener.onProgress(new NavigationProgress.Builder(lastProgress).build());
            }
            return;
        }


        // Main calculations: project the user onto the closest edge of the same floor
        RouteTracker tracker = routeTracker;
        NodeGraph locator = tracker.locator;
        Point position = location.getPosition();
        // Only edges that start on the user's floor take part in the projection.
        List<GraphEdge> floorEdges = new ArrayList<>();
        for (Object item : locator.graph.getEdges()) {
            GraphEdge edge = (GraphEdge) item;
            if (edge.getFrom().sameFloor(position)) {
                floorEdges.add(edge);
            }
        }

        NodeGraph.NodeEntry nearest = null;
        for (GraphEdge edge : floorEdges) {
            // An edge that changes floor is not projected; the user is measured against its start
            // point.
            boolean changesFloor = !edge.getFrom().getFloorIdentifier().equals(edge.getTo().getFloorIdentifier());
            CartesianCoordinate fromCoordinate = edge.getFrom().getCartesianCoordinate();
            CartesianCoordinate toCoordinate = edge.getTo().getCartesianCoordinate();
            CartesianCoordinate projection;
            if (!changesFloor) {
                projection = GeometryUtils.projectOnSegment(fromCoordinate, toCoordinate,
                        position.getCartesianCoordinate());
            } else {
                projection = fromCoordinate;
            }
            double distance = projection.distanceTo(position.getCartesianCoordinate());
            // An edge whose projection is the same point as the current best is added to that
            // entry without checking its distance.
            if (nearest != null && projection.equals(nearest.position)) {
                nearest.edges.add(edge);
                continue;
            }
            // A new entry replaces the best only when it is strictly closer, so on a tie the
            // earlier edge is kept.
            if (nearest != null && !(distance < nearest.radius)) {
                continue;
            }
            ArrayList<GraphEdge> edges = new ArrayList<>();
            // A projection that falls on an end point snaps to that graph node. Otherwise the
            // entry has no point and keeps only the projected coordinate.
            if (projection.equals(fromCoordinate)) {
                Point from = edge.getFrom();
                nearest = new NodeGraph.NodeEntry<>(from, from.getCartesianCoordinate(), distance, edges);
            } else if (projection.equals(toCoordinate)) {
                Point to = edge.getTo();
                nearest = new NodeGraph.NodeEntry<>(to, to.getCartesianCoordinate(), distance, edges);
            } else {
                nearest = new NodeGraph.NodeEntry<>(null, projection, distance, edges);
            }
            edges.add(edge);
        }

        RouteTracker.RouteProjection routeProjection;
        // A distance equal to maxDistance still counts as on the route.
        if (nearest != null && !(nearest.radius > tracker.maxDistance)) {
            routeProjection = new RouteTracker.RouteProjection(tracker.route, nearest);
        } else {
            routeProjection = null;
        }

        if (routeProjection == null) {
            navigationListener.onUserOutsideRoute();
            return;
        }

        RouteStep routeStep = routeProjection.routeStep;
        double distanceToStepEnd = routeProjection.distanceToStepEnd;
        double distanceToGoal = routeProjection.distanceToGoal;
        CartesianCoordinate userProjection = routeProjection.nearest.position;

        /* Check for arrival to destination. */
        Point destinationPoint = request.getRoute().getTo();
        // Arrival needs the destination's floor and a distance to the goal strictly below the
        // threshold. No progress is sent then and the floor filter stays as it is.
        boolean arrivedToDestination = location.getFloorIdentifier()
                .equals(destinationPoint.getFloorIdentifier()) && distanceToGoal < request.getDistanceToGoalThreshold();

        if (arrivedToDestination) {
            navigationListener.onDestinationReached();
            return;
        }

        // We get next indication by default
        Indication nextIndication = request.getRoute().indicationForNextStep(routeStep.getId());
        NavigationProgress newProgress;
        Indication currentIndication = calculateStepIndication(routeStep, location, nextIndication, distanceToStepEnd);

        /* We dint always have the current indication.
           True with the START event, LEFT, RIGHT and END events.
           CHANGE_FLOOR event only can return NextLevel
        */
        boolean isCurrentIndicationEmpty = currentIndication.getDistanceToNextLevel()!=0;

        /* If it's close to next indication, and it's not the last one, we ignore it */
        if (!isCurrentIndicationEmpty && (currentIndication.getDistance() < request.getDistanceToIgnoreFirstIndication())) {
            // Looks one step ahead; on the last step the current indication is kept.
            int index = request.getRoute().getSteps().indexOf(routeStep) + 1;
            if (index < request.getRoute().getSteps().size()) {
                routeStep = request.getRoute().getSteps().get(index);
                nextIndication = request.getRoute().indicationForNextStep(routeStep.getId());
                distanceToStepEnd = userProjection.distanceTo(routeStep.getTo().getCartesianCoordinate());
                currentIndication = calculateStepIndication(routeStep, location, nextIndication, distanceToStepEnd);
            }
        }

        // From here, routeStep is the step at the indication's destination index, not the
        // projected step.
        routeStep = request.getRoute().getStep(currentIndication.getStepIdxDestination());

        /* Check for switching indication to CHANGE_FLOOR */
        boolean hasReachedFloorChange =
                routeProjection.routeStep.getDistanceToFloorChange().doubleValue() - location.getPosition().getCartesianCoordinate().distanceTo(
                        routeProjection.routeStep.getFrom().getCartesianCoordinate()) < request.getDistanceToChangeFloorThreshold();
        if (hasReachedFloorChange) {
            int index = request.getRoute().getSteps().indexOf(routeProjection.routeStep) + 1;
            int totalSteps = request.getRoute().getSteps().size();
            // Scans from the step after the projected one up to, but not including, the last step.
            if(index < (totalSteps - 1)) {
                List<RouteStep> cutRouteSteps = request.getRoute().getSteps().subList(index, totalSteps - 1);
                for (RouteStep step : cutRouteSteps) {
                    // A step counts as a floor change only when both floor ids are non-empty and
                    // differ. Steps whose next indication is also CHANGE_FLOOR keep the scan
                    // going, so chained floor changes resolve to the last of them.
                    if (!step.getFrom().getFloorIdentifier().isEmpty() &&
                        !step.getTo().getFloorIdentifier().isEmpty() &&
                        !step.getFrom().getFloorIdentifier().equals(step.getTo().getFloorIdentifier())) {
                        routeStep = request.getRoute().getSteps().get(request.getRoute().getSteps().indexOf(step));
                        nextIndication = request.getRoute().indicationForNextStep(routeStep.getId());
                        distanceToStepEnd = userProjection.distanceTo(routeStep.getTo().getCartesianCoordinate());
                        currentIndication = calculateStepIndication(routeStep, location, nextIndication, distanceToStepEnd);

                        if (!nextIndication.getIndicationType().equals(Indication.Action.CHANGE_FLOOR)) {
                            break;
                        }
                    }
                }
            }
        } else {
            /* Check for switching indication to next step */
            boolean isNear = routeStep.getTo()
                    .getCartesianCoordinate()
                    .distanceTo(location.getCartesianCoordinate())
                    < request.getDistanceToChangeIndicationThreshold();

            // Moving on to the next step is blocked while the projected step itself changes floor.
            boolean isFloorChangeStep = routeProjection.routeStep.hasFloorChange();

            if (isNear && !isFloorChangeStep) {
                List<RouteStep> steps = request.getRoute().getSteps();

                if (currentIndication.getStepIdxDestination() <= steps.size()-1) {
                    RouteStep nextRouteStep = steps.get(currentIndication.getStepIdxDestination());
                    nextIndication = request.getRoute().indicationForNextStep(nextRouteStep.getId());
                    distanceToStepEnd = userProjection.distanceTo(nextRouteStep.getTo().getCartesianCoordinate());

                    currentIndication = calculateStepIndication(nextRouteStep, location, nextIndication, distanceToStepEnd);
                }
            }
        }


        //Share the same time with progress and locations
        Location userLocation = new Location.Builder(location)
                .position(
                        new Point(
                                location.getBuildingIdentifier(),
                                location.getFloorIdentifier(),
                                routeProjection.origin.toCoordinate(userProjection),
                                userProjection
                        ))
                .build();


        List<Point> pathPoints = ZaltarenUtils.buildPathPoints(request.getRoute().getSteps(), routeProjection.routeStep,
                userLocation.getPosition());


        // The progress reports the projected step, while distanceToEndStep may belong to a step
        // chosen later in this method.
        NavigationProgress.Builder builder = new NavigationProgress.Builder()
                .points(pathPoints)
                .routeStep(routeProjection.routeStep)
                .closestLocationInRoute(userLocation)
                .distanceToClosestRoutePoint(routeProjection.nearest.radius)
                .distanceToGoal(distanceToGoal)
                .distanceToEndStep(distanceToStepEnd );

        // Before timeToFirstIndication has passed since navigation started, both indications are
        // CALCULATING and lastIndicationTime is left unchanged.
        if (System.currentTimeMillis() < (navigationState.startTime + request.getTimeToFirstIndication())) {
            builder.indication(Indication.CALCULATING)
                .nextIndication(Indication.CALCULATING);
        } else {
            // Fresh indications are sent at most once per indicationsInterval. In between, the
            // previous ones are reused, and lastProgress cannot be null here because
            // shouldUpdateIndication is true when it is.
            if(shouldUpdateIndication()) {
                int roundStep = request.getRoundIndicationsStep();
                if (roundStep > 0) {
                    // Rounding changes the distance on the indication objects themselves.
                    currentIndication.setDistance(ZaltarenUtils.roundUpToMultiple(currentIndication.getDistance(), roundStep));
                    nextIndication.setDistance(ZaltarenUtils.roundUpToMultiple(nextIndication.getDistance(), roundStep));
                }
                builder.indication(currentIndication).nextIndication(nextIndication);
                lastIndicationTime = System.currentTimeMillis();
            } else {
                builder.indication(lastProgress.getCurrentIndication())
                    .nextIndication(lastProgress.getNextIndication());
            }
        }

        newProgress = builder.build();
        lastProgress = newProgress;

        // The listener receives a copy built from newProgress, while lastProgress keeps the
        // instance itself.
        navigationListener.onProgress(new NavigationProgress.Builder(newProgress).build());

        // Check if needs to block locations on floor change, if the filter is set to default
        Indication indication = newProgress.getCurrentIndication();
        // Any full update that does not install a new lock falls back to PASS_THROUGH. A
        // FloorLockFilter is therefore replaced only after it has opened and one full update has
        // run.
        LocationFilters.LocationFilter newFilter = LocationFilters.PASS_THROUGH;
        if (floorFilter == LocationFilters.PASS_THROUGH &&
                indication.getIndicationType() == Indication.Action.CHANGE_FLOOR) {
            Integer nextLevel = indication.getNextLevel();
            if (nextLevel == null) {
                return; // Not expected.
            }
            Route.RouteInfo routeInfo = request.getRoute().getRouteInfo();
            String nextFloorId = null;
            // Looks up the floor id by level; if several floors share the level, the first one in
            // the map's iteration order is taken.
            for (Map.Entry<String, Integer> entry : routeInfo.floorLevels.entrySet()) {
                if (entry.getValue().intValue() == nextLevel) {
                    nextFloorId = entry.getKey();
                    break;
                }
            }
            if (nextFloorId == null) {
                return; // Not expected.
            }
            String currentFloor = location.getFloorIdentifier();
            // Locks updates to the current floor and the target floor until a wrong floor persists
            // beyond the configured time.
            newFilter = new LocationFilters.FloorLockFilter(
                    currentFloor, nextFloorId,
                    request.getTimeToIgnoreLocationInWrongFloorDuringFloorChange());
        }
        floorFilter = newFilter;
    }

    private boolean shouldUpdateIndication() {
        // Returns true for the first progress or once more than indicationsInterval milliseconds
        // have passed since the last update.
        return lastProgress == null ||
            System.currentTimeMillis() > lastIndicationTime + request.getIndicationsInterval();
    }

}
