package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns route steps into indications. A floor-changing step gives a CHANGE_FLOOR indication (the
 * levels to go, up positive, and the level it ends on). A run of steps on one floor that goes on
 * straight gives one indication over its steps, whose action is the turn into its first step from
 * the way the user walks before it: the initial bearing for the first step (none: GO_AHEAD), the
 * direction of the last step with a length after that, GO_AHEAD after a floor change. A step of
 * no length has no direction: it goes on straight. Bearings are in the
 * building's frame, clockwise from its north (-y). The step indices are the step ids less one, so
 * indications of a part of a route index the whole route's steps. Consecutive floor changes the
 * same way become one indication.
 */
public class IndicationBuilder {

    private static final double STRAIGHT_DEGREES = 30;
    private static final double SLIGHT_DEGREES = 60;
    private static final double TURN_DEGREES = 150;

    public IndicationMerger indicationMerger = new ChangeFloorIndicationMerger();

    public List<Indication> buildIndications(List<RouteStep> steps, Map<String, Integer> floorLevels,
                                             Angle initialBearing) {
        List<Indication> indications = new ArrayList<>();
        int i = 0;
        Double heading = initialBearing == null ? null : initialBearing.degrees();
        while (i < steps.size()) {
            RouteStep step = steps.get(i);
            int index = step.getId() - 1;
            if (step.hasFloorChange()) {
                Integer fromLevel = floorLevels.get(step.getFrom().getFloorIdentifier());
                Integer toLevel = floorLevels.get(step.getTo().getFloorIdentifier());
                int levels = fromLevel == null || toLevel == null ? 0 : toLevel - fromLevel;
                indications.add(new Indication(Indication.Action.CHANGE_FLOOR, step.getDistance(), levels, toLevel,
                        index, index));
                heading = null;
                i++;
                continue;
            }
            Indication.Action action = heading == null || step.getDistance() == 0
                    ? Indication.Action.GO_AHEAD : turn(heading, bearing(step));
            if (step.getDistance() != 0) {
                heading = bearing(step);
            }
            double distance = step.getDistance();
            int last = i;
            while (last + 1 < steps.size() && !steps.get(last + 1).hasFloorChange()
                    && (steps.get(last + 1).getDistance() == 0 || heading == null
                    || turn(heading, bearing(steps.get(last + 1))) == Indication.Action.GO_AHEAD)) {
                last++;
                distance += steps.get(last).getDistance();
                if (steps.get(last).getDistance() != 0) {
                    heading = bearing(steps.get(last));
                }
            }
            indications.add(new Indication(action, distance, 0, null, index, steps.get(last).getId() - 1));
            i = last + 1;
        }
        return indicationMerger.mergeChangeFloorIndications(indications);
    }

    private static double bearing(RouteStep step) {
        double dx = step.getTo().getCartesianCoordinate().getX() - step.getFrom().getCartesianCoordinate().getX();
        double dy = step.getTo().getCartesianCoordinate().getY() - step.getFrom().getCartesianCoordinate().getY();
        return Math.toDegrees(Math.atan2(dx, -dy));
    }

    /**
     * The action that turns from one bearing to another; clockwise (positive) is to the right.
     */
    private static Indication.Action turn(double fromDegrees, double toDegrees) {
        double delta = ((toDegrees - fromDegrees) % 360 + 540) % 360 - 180;
        double angle = Math.abs(delta);
        if (angle < STRAIGHT_DEGREES) {
            return Indication.Action.GO_AHEAD;
        } else if (angle < SLIGHT_DEGREES) {
            return delta > 0 ? Indication.Action.SLIGHT_RIGHT : Indication.Action.SLIGHT_LEFT;
        } else if (angle < TURN_DEGREES) {
            return delta > 0 ? Indication.Action.TURN_RIGHT : Indication.Action.TURN_LEFT;
        }
        return Indication.Action.TURN_AROUND;
    }
}
