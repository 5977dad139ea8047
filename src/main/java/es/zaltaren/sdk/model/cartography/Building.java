package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.internal.BuildingConfig;
import es.zaltaren.sdk.internal.PointParser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A building: where it stands (center, size in metres, rotation from north), its floors and its
 * custom fields.
 */
public class Building {

    /**
     * Custom field holding the route each device follows: a JSON object from device id to a list
     * of points {coordinate {latitude, longitude}, cartesianCoordinate {x, y}, floorIdentifier}.
     */
    public static final String ROUTE_POINTS_FIELD = "route_points";

    /**
     * No building: identifier "-1".
     */
    public static final Building EMPTY =
            new Building(new Builder().id("-1").dimensions(new Dimensions(0, 0)).location(new Coordinate(0, 0)));

    private final String identifier;
    private final String name;
    private final Angle rotation;
    private final Dimensions dimensions;
    private final Coordinate center;
    private final Map<String, String> customFields;
    private final List<Floor> floors;
    private final List<String> poiCategories;
    private final BuildingConfig config;

    public Building(Builder builder) {
        this.identifier = builder.identifier;
        this.name = builder.name;
        this.rotation = builder.rotation;
        this.dimensions = builder.dimensions;
        this.center = builder.center;
        this.customFields = builder.customFields;
        this.floors = builder.floors;
        this.poiCategories = builder.poiCategories;
        this.config = builder.buildingOptions;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * Clockwise from north to the building's x axis.
     */
    public Angle getRotation() {
        return rotation;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }

    public Coordinate getCenter() {
        return center;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    /**
     * Identifiers of the POI categories used in the building.
     */
    public List<String> getPoiCategories() {
        return poiCategories;
    }

    public boolean isCalibrated() {
        return config != null && !URL.EMPTY.equals(config.getUrl());
    }

    /**
     * The building's positioning model (its URL is URL.EMPTY while the building is not calibrated).
     */
    public BuildingConfig getConfig() {
        return config;
    }

    /**
     * The route points the dashboard gives this device (custom field {@link #ROUTE_POINTS_FIELD}),
     * empty when there are none.
     */
    public List<Point> routePointsForDevice(long deviceId) {
        String routes = customFields.get(ROUTE_POINTS_FIELD);
        try {
            JSONArray array = routes == null ? null : new JSONObject(routes).optJSONArray(Long.toString(deviceId));
            List<Point> points = PointParser.parsePoints(array == null ? null : array.toString(), this);
            return points == null ? new ArrayList<>() : points;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        return "Building{" + identifier + ", " + name + '}';
    }

    /**
     * Filled by the building JSON parser: floors, options and the server flag as fields, the rest
     * through the setters.
     */
    public static class Builder {
        public boolean hasServerUrl;
        public List<Floor> floors = Collections.emptyList();
        public BuildingConfig buildingOptions;
        public List<String> poiCategories = Collections.emptyList();
        private String identifier;
        private String userIdentifier;
        private String name;
        private String description;
        private String info;
        private URL pictureUrl;
        private URL pictureThumbUrl;
        private Angle rotation = Angle.fromRadians(0);
        private Dimensions dimensions;
        private Coordinate center;
        private Map<String, String> customFields = Collections.emptyMap();

        public Builder id(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder userId(String userIdentifier) {
            this.userIdentifier = userIdentifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder info(String info) {
            this.info = info;
            return this;
        }

        public Builder pictureUrl(URL pictureUrl) {
            this.pictureUrl = pictureUrl;
            return this;
        }

        public Builder pictureThumbUrl(URL pictureThumbUrl) {
            this.pictureThumbUrl = pictureThumbUrl;
            return this;
        }

        public Builder rotation(Angle rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder dimensions(Dimensions dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public Builder location(Coordinate center) {
            this.center = center;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }
    }
}
