package es.zaltaren.sdk.location.util;

import es.zaltaren.sdk.model.cartography.Dimensions;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * Converts between WGS84 and a building's cartesian frame. The frame's origin is the building's
 * top-left corner, x runs along its width and y along its height (east and south when the rotation
 * is 0), and the building's center is (width / 2, height / 2). The rotation turns the frame
 * clockwise from north. Over a building's extent the earth is taken as the plane tangent at the
 * center, scaled by the WGS84 ellipsoid's radii of curvature there.
 */
public class CoordinateConverter {

    private static final double SEMI_MAJOR_AXIS = 6378137.0;
    private static final double ECCENTRICITY_SQUARED = 6.69437999014e-3;

    private final Dimensions dimensions;
    private final Coordinate center;
    private final Angle rotation;
    private final double metresPerDegreeLatitude;
    private final double metresPerDegreeLongitude;

    public CoordinateConverter(Dimensions dimensions, Coordinate center, Angle rotation) {
        this.dimensions = dimensions;
        this.center = center;
        this.rotation = rotation;
        double latitude = Math.toRadians(center.getLatitude());
        double w = 1 - ECCENTRICITY_SQUARED * Math.sin(latitude) * Math.sin(latitude);
        double meridianRadius = SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED) / Math.pow(w, 1.5);
        double primeVerticalRadius = SEMI_MAJOR_AXIS / Math.sqrt(w);
        metresPerDegreeLatitude = Math.toRadians(meridianRadius);
        metresPerDegreeLongitude = Math.toRadians(primeVerticalRadius * Math.cos(latitude));
    }

    public CartesianCoordinate toCartesianCoordinate(Coordinate coordinate) {
        double east = (coordinate.getLongitude() - center.getLongitude()) * metresPerDegreeLongitude;
        double north = (coordinate.getLatitude() - center.getLatitude()) * metresPerDegreeLatitude;
        double cos = Math.cos(rotation.radians());
        double sin = Math.sin(rotation.radians());
        double x = east * cos - north * sin;
        double y = -east * sin - north * cos;
        return new CartesianCoordinate(dimensions.getWidth() / 2 + x, dimensions.getHeight() / 2 + y);
    }

    public Coordinate toCoordinate(CartesianCoordinate cartesianCoordinate) {
        double x = cartesianCoordinate.getX() - dimensions.getWidth() / 2;
        double y = cartesianCoordinate.getY() - dimensions.getHeight() / 2;
        double cos = Math.cos(rotation.radians());
        double sin = Math.sin(rotation.radians());
        double east = x * cos - y * sin;
        double north = -x * sin - y * cos;
        return new Coordinate(center.getLatitude() + north / metresPerDegreeLatitude,
                center.getLongitude() + east / metresPerDegreeLongitude);
    }

    /**
     * A bearing (clockwise from north) as the angle from the building's north, its -y axis.
     */
    public Angle toAngle(Angle bearing) {
        return Angle.fromRadians(bearing.radians() - rotation.radians());
    }
}
