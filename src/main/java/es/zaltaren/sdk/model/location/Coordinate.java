/*
 * Holds a latitude and longitude in degrees and computes the great-circle distance between two of
 * them with the haversine formula. Equality and hashing use the exact double values.
 */
package es.zaltaren.sdk.model.location;

import java.io.Serializable;

/**
 * A WGS84 position in degrees.
 */
public class Coordinate implements Serializable {

    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Metres along the great circle, on a sphere of the earth's mean radius.
     */
    public double distanceTo(Coordinate other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        // Half of each difference is taken because the haversine formula squares the sine of half
        // the angle.
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(other.longitude - longitude) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        // The factor 2·R·asin turns the haversine value into metres. Math.min keeps rounding from
        // pushing the square root above 1, where asin would return NaN. For example, two points
        // one degree of latitude apart on the same meridian give sqrt(a) = sin(0.5°), asin gives
        // 0.0087266 radians, and the result is about 111195 metres.
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coordinate)) return false;
        Coordinate that = (Coordinate) o;
        // Compares with Double.compare, so NaN equals NaN, and 0.0 and -0.0 are different
        // latitudes or longitudes.
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "Coordinate{latitude=" + latitude + ", longitude=" + longitude + '}';
    }
}
