/*
 * Checks CoordinateConverter for an 80 by 50 building centred at a fixed latitude and longitude.
 * The centre maps to the middle of the cartesian plane, and cartesian and geographic points
 * survive a round trip. With a 90 degree rotation, a point north of the centre moves along the
 * building's x axis only, and bearings are turned by the rotation.
 */
package es.zaltaren.sdk.location.util;

import static org.junit.Assert.assertEquals;

import es.zaltaren.sdk.model.cartography.Dimensions;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.junit.Test;

public class CoordinateConverterTest {

    private static final Coordinate CENTER = new Coordinate(40.4168, -3.7038);
    private static final Dimensions DIMENSIONS = new Dimensions(80, 50);

    @Test
    public void roundTripOnRotatedBuilding() {
        CoordinateConverter converter = new CoordinateConverter(DIMENSIONS, CENTER, Angle.fromDegrees(30));
        // The geographic centre becomes (40, 25), half of each dimension, whatever the rotation.
        CartesianCoordinate center = converter.toCartesianCoordinate(CENTER);
        assertEquals(40, center.getX(), 1e-6);
        assertEquals(25, center.getY(), 1e-6);

        Coordinate corner = converter.toCoordinate(new CartesianCoordinate(3.5, 47.25));
        CartesianCoordinate back = converter.toCartesianCoordinate(corner);
        assertEquals(3.5, back.getX(), 1e-6);
        assertEquals(47.25, back.getY(), 1e-6);

        Coordinate geo = new Coordinate(40.41695, -3.70355);
        // A geographic point taken to cartesian and back has to agree to 1e-10 degrees.
        Coordinate again = converter.toCoordinate(converter.toCartesianCoordinate(geo));
        assertEquals(geo.getLatitude(), again.getLatitude(), 1e-10);
        assertEquals(geo.getLongitude(), again.getLongitude(), 1e-10);
    }

    @Test
    public void axesFollowTheRotation() {
        // Turned 90 degrees clockwise, the building's x axis points south and its y axis west.
        CoordinateConverter converter = new CoordinateConverter(DIMENSIONS, CENTER, Angle.fromDegrees(90));
        // 0.0001 degrees of latitude is 11.10 m here.
        CartesianCoordinate north = converter.toCartesianCoordinate(
                new Coordinate(CENTER.getLatitude() + 0.0001, CENTER.getLongitude()));
        // With x pointing south, 11.10 m north lowers x from 40 to 28.90 and leaves y at 25.
        assertEquals(40 - 11.10, north.getX(), 0.01);
        assertEquals(25, north.getY(), 1e-6);

        // With this 90 degree rotation, a bearing of 180 becomes 90 in the building's axes.
        assertEquals(90, converter.toAngle(Angle.fromDegrees(180)).degrees(), 1e-9);
    }
}
