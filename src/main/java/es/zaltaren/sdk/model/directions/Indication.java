package es.zaltaren.sdk.model.directions;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user is told to do next on a route: the action, how far away it is, and the steps
 * (indices into the route's steps) it covers. Navigation updates its distances in place.
 */
public class Indication {

    public enum Action {
        NONE,
        GO_AHEAD,
        TURN_LEFT,
        TURN_RIGHT,
        SLIGHT_LEFT,
        SLIGHT_RIGHT,
        TURN_AROUND,
        CHANGE_FLOOR,
        END,
        CALCULATING
    }

    public static final Indication EMPTY = new Indication(Action.NONE, 0, 0, null, -1, -1);
    public static final Indication END = new Indication(Action.END, 0, 0, null, -1, -1);
    public static final Indication CALCULATING = new Indication(Action.CALCULATING, 0, 0, null, -1, -1);

    private final Action indicationType;
    private double distance;
    private int distanceToNextLevel;
    private final Integer nextLevel;
    private int stepIdxOrigin;
    private final int stepIdxDestination;

    /**
     * @param distanceToNextLevel levels to go up (positive) or down (negative) on a floor change
     * @param nextLevel           the level a floor change ends on, else null
     */
    public Indication(Action indicationType, double distance, int distanceToNextLevel, Integer nextLevel,
                      int stepIdxOrigin, int stepIdxDestination) {
        this.indicationType = indicationType;
        this.distance = distance;
        this.distanceToNextLevel = distanceToNextLevel;
        this.nextLevel = nextLevel;
        this.stepIdxOrigin = stepIdxOrigin;
        this.stepIdxDestination = stepIdxDestination;
    }

    public Action getIndicationType() {
        return indicationType;
    }

    /**
     * Metres to the point where the action happens.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    public void setDistanceToNextLevel(int distanceToNextLevel) {
        this.distanceToNextLevel = distanceToNextLevel;
    }

    public Integer getNextLevel() {
        return nextLevel;
    }

    public int getStepIdxOrigin() {
        return stepIdxOrigin;
    }

    public void setStepIdxOrigin(int stepIdxOrigin) {
        this.stepIdxOrigin = stepIdxOrigin;
    }

    public int getStepIdxDestination() {
        return stepIdxDestination;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("indicationType", indicationType.name());
        map.put("distance", distance);
        map.put("distanceToNextLevel", distanceToNextLevel);
        map.put("nextLevel", nextLevel);
        map.put("stepIdxOrigin", stepIdxOrigin);
        map.put("stepIdxDestination", stepIdxDestination);
        return map;
    }

    @Override
    public String toString() {
        return "Indication{" + indicationType + ", distance=" + distance + ", levels=" + distanceToNextLevel
                + ", steps " + stepIdxOrigin + ".." + stepIdxDestination + '}';
    }
}
