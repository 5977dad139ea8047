/*
 * An immutable route request built by its Builder in one of three ways: from scratch, from an
 * existing request so some fields can be changed, or by fromMap from the map page's data. build
 * copies the Builder's fields as they stand, with no checks. Unless set otherwise, the mode is
 * CHOOSE_SHORTEST, both tag lists are empty, and the points, the POI and the bearing are null.
 */
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A route to compute: from a point to a point or to a POI of the same building, with the kind of
 * floor changes allowed and the path tags to keep to or avoid.
 */
public class DirectionsRequest {

    public enum AccessibilityMode {
        /** Any path. */
        CHOOSE_SHORTEST,
        /** No stairs: floor changes by lift or ramp. */
        ONLY_ACCESSIBLE,
        /** No lifts. */
        ONLY_NOT_ACCESSIBLE_FLOOR_CHANGES
    }

    private final Point from;
    private final Point to;
    private final String poiToIdentifier;
    private final AccessibilityMode accessibilityMode;
    private final List<String> includedTags;
    private final List<String> excludedTags;
    private final Angle bearingFrom;

    /**
     * Copies references only, so the tag lists are the very objects the Builder held; the
     * Builder's default lists from Collections.emptyList() are immutable.
     */
    private DirectionsRequest(Builder builder) {
        this.from = builder.from;
        this.to = builder.to;
        this.poiToIdentifier = builder.poiToIdentifier;
        this.accessibilityMode = builder.accessibilityMode;
        this.includedTags = builder.includedTags;
        this.excludedTags = builder.excludedTags;
        this.bearingFrom = builder.bearingFrom;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public String getPoiToIdentifier() {
        return poiToIdentifier;
    }

    public AccessibilityMode getAccessibilityMode() {
        return accessibilityMode;
    }

    public List<String> getIncludedTags() {
        return includedTags;
    }

    public List<String> getExcludedTags() {
        return excludedTags;
    }

    /**
     * The user's heading at the start, if known.
     */
    public Angle getBearingFrom() {
        return bearingFrom;
    }

    /**
     * Reads a request as the map page sends it: from and to as points (see {@link Point#toMap()}),
     * poiToIdentifier, accessibilityMode (a constant name), includedTags and excludedTags (arrays of
     * strings) and bearingFrom (degrees); each key may be missing.
     */
    @SuppressWarnings("unchecked")
    public static DirectionsRequest fromMap(Map<String, Object> map) {
        Builder builder = new Builder();
        // instanceof fails for both a missing value and JSONObject.NULL, so either case leaves
        // from as null.
        if (map.get("from") instanceof Map) {
            builder.from(Point.fromMap((Map<String, Object>) map.get("from")));
        }
        if (map.get("to") instanceof Map) {
            builder.to(Point.fromMap((Map<String, Object>) map.get("to")));
        }
        // Both checks are needed because a JSON null arrives as JSONObject.NULL rather than Java
        // null. Any other value becomes its string form, so the number 42 becomes "42". This keeps
        // any Point already set for to.
        if (map.get("poiToIdentifier") != null && map.get("poiToIdentifier") != org.json.JSONObject.NULL) {
            builder.to(map.get("poiToIdentifier").toString());
        }
        // valueOf throws IllegalArgumentException when the name matches no constant. A missing
        // value or one that isn't a string keeps CHOOSE_SHORTEST.
        if (map.get("accessibilityMode") instanceof String) {
            builder.accessibilityMode(AccessibilityMode.valueOf((String) map.get("accessibilityMode")));
        }
        // These always replace the Builder's defaults with new mutable lists, which are empty when
        // the key is missing or its value isn't a JSONArray.
        builder.includedTags(tags(map.get("includedTags")));
        builder.excludedTags(tags(map.get("excludedTags")));
        // Any Number is accepted, so the Integer 90 becomes Angle.fromDegrees(90.0).
        if (map.get("bearingFrom") instanceof Number) {
            builder.bearingFrom(Angle.fromDegrees(((Number) map.get("bearingFrom")).doubleValue()));
        }
        return builder.build();
    }

    /**
     * Only a JSONArray is read, and each element becomes a string through optString; a
     * java.util.List or any other value gives an empty list.
     */
    private static List<String> tags(Object value) {
        List<String> tags = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.optString(i));
            }
        }
        return tags;
    }

    public static class Builder {
        private Point from;
        private Point to;
        private String poiToIdentifier;
        private AccessibilityMode accessibilityMode = AccessibilityMode.CHOOSE_SHORTEST;
        private List<String> includedTags = Collections.emptyList();
        private List<String> excludedTags = Collections.emptyList();
        private Angle bearingFrom;

        public Builder() {
        }

        /**
         * Starts from the request's current values so a caller can change only some of them; the
         * tag lists are shared with the request, not copied.
         */
        public Builder(DirectionsRequest request) {
            this.from = request.from;
            this.to = request.to;
            this.poiToIdentifier = request.poiToIdentifier;
            this.accessibilityMode = request.accessibilityMode;
            this.includedTags = request.includedTags;
            this.excludedTags = request.excludedTags;
            this.bearingFrom = request.bearingFrom;
        }

        public Builder from(Point from) {
            this.from = from;
            return this;
        }

        public Builder to(Point to) {
            this.to = to;
            return this;
        }

        /**
         * A POI of the origin's building as the destination.
         */
        public Builder to(String poiIdentifier) {
            // This doesn't clear a Point set by to(Point), so a request can carry both a
            // destination point and a POI identifier.
            this.poiToIdentifier = poiIdentifier;
            return this;
        }

        public Builder accessibilityMode(AccessibilityMode accessibilityMode) {
            this.accessibilityMode = accessibilityMode;
            return this;
        }

        public Builder includedTags(List<String> includedTags) {
            this.includedTags = includedTags;
            return this;
        }

        public Builder excludedTags(List<String> excludedTags) {
            this.excludedTags = excludedTags;
            return this;
        }

        public Builder bearingFrom(Angle bearingFrom) {
            this.bearingFrom = bearingFrom;
            return this;
        }

        public DirectionsRequest build() {
            return new DirectionsRequest(this);
        }
    }
}
