/*
 * Turns an Android Location into position messages in a building's local frame, and stamps
 * outgoing messages with the device MAC, the building and the session. buildPositionMessage and
 * newMessageBuilder both read building, and buildPositionMessage also reads coordinateConverter,
 * so those fields must be set before either is called.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;
import android.os.Build;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.v1.messages.Messages;

import java.util.List;

public final class PositionMapper {

    public final long mac;

    public Building building;
    public List<Long> pendingIds;
    public List<Long> pendingTimestamps;
    public LocationRequest locationRequest;
    public Route route;
    public CoordinateConverter coordinateConverter;

    public long firstTimestamp = 0;
    public long lastTimestamp = 0;
    public long lastFloorChangeTime = 0;
    public long sampleCount = 0;
    public long lastSampleTime = 0;
    public long lastPositionTime = 0;
    public long lastNotifyTime = 0;
    public long timestampSession = 0;


    /**
     * Instantiates a new Position mapper.
     *
     * @param mac the MAC sent with every message
     */
    public PositionMapper(long mac) {
        this.mac = mac;
    }

    public final PositionMessage.PositionMessageBuilder buildPositionMessage(Location location) {
        // Position
        Coordinate geoCoordinates = new Coordinate(location.getLatitude(), location.getLongitude());
        CartesianCoordinate localCoordinates = coordinateConverter.toCartesianCoordinate(geoCoordinates);
        double buildingHeight = building.getDimensions().getHeight();
        // The local Y is flipped against the building height, so a point at local y 10 in a
        // building of height 50 gets y 40.
        CartesianCoordinate coordinates = new CartesianCoordinate(
                localCoordinates.getX(),
                buildingHeight - localCoordinates.getY()
        );

        // Orientation: clockwise heading relative to the building, normalized to [0, 360)
        Angle angle = Angle.fromDegrees(location.getBearing());
        Angle buildingRotation = building.getRotation();
        // Java's % keeps the sign of the dividend, which is why 360 is added before a second %.
        // Bearing 100 with rotation 20 gives -30, then -30 % 360 = -30, plus 360 gives 330, and
        // 330 % 360 = 330. Bearing 30 with rotation 10 gives 50.
        Angle heading = Angle.fromDegrees(
                ((-angle.degrees() - buildingRotation.degrees() + 90.0) % 360.0 + 360.0) % 360.0);

        final LocationMessage.LocationMessageBuilder locationMessageBuilder = LocationMessage.newBuilder()
                .setLatitude((float) location.getLatitude())
                .setLongitude((float) location.getLongitude())
                .setAccuracy(location.getAccuracy())
                .setBearing(location.getBearing())
                .setSpeed(location.getSpeed())
                .setAltitude(location.getAltitude())
                .setTime(location.getTime());
        // The bearing, speed and vertical accuracy getters exist only from API 26, so on older
        // devices the message is sent without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            locationMessageBuilder
                    .setBearingAccuracy(location.getBearingAccuracyDegrees())
                    .setSpeedAccuracy(location.getSpeedAccuracyMetersPerSecond())
                    .setVerticalAccuracy(location.getVerticalAccuracyMeters());
        }

        final PoseMessage.PoseMessageBuilder poseBuilder = PoseMessage.newBuilder()
                .setX((float) coordinates.getX())
                .setY((float) coordinates.getY())
                .setYaw((float) heading.radians());
        // Returns builders rather than built messages, and the pose carries no z value.
        return PositionMessage.newBuilder()
                .setLocation(locationMessageBuilder)
                .setPose(poseBuilder);
    }

    public final Messages.ZaltarenMessage.Builder newMessageBuilder() {
        // The building identifier must be a decimal string that fits in an int, or parseInt throws
        // NumberFormatException. The timestamp is the wall-clock time of this call, and the
        // session value is whatever timestampSession holds at that moment.
        return Messages.ZaltarenMessage.newBuilder()
                .setMac(mac)
                .setTimestamp(System.currentTimeMillis())
                .setBuildingId(Integer.parseInt(building.getIdentifier()))
                .setTimestampSession(timestampSession);
    }

    public enum FloorChange {WITHOUT_CHANGE, UP, DOWN}
}
