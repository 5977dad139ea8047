/*
 * Holds one immutable location fix, made only through the nested Builder, which fills optional
 * fields with defaults: zero-degree angles, LOW qualities and an empty map. Place queries such as
 * building, floor, coordinates and indoor state all delegate to the wrapped Point. The fix crosses
 * process boundaries as a Parcelable, so writeToParcel and CREATOR must write and read the same
 * fields in the same order. toMap flattens it into a key-value map, which NavigationProgress.toMap
 * also uses for its closest location.
 */
package es.zaltaren.sdk.model.location;

import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * A position fix: where (a Point), when, from which provider, how accurate, and the device's
 * orientation.
 */
public class Location implements Parcelable {

    /**
     * Rates the whole fix and, separately, its bearing; the builder defaults both ratings to LOW.
     */
    public enum Quality {
        HIGH,
        LOW
    }

    private final long time;
    private final String provider;
    private final Point position;
    private final float accuracy;
    private final Angle bearing;
    private final Angle cartesianBearing;
    private final Quality bearingQuality;
    private final Quality quality;
    private final Angle pitch;
    private final Angle roll;
    private final String deviceId;
    /**
     * Stored exactly as the builder holds it, with no copy, so a Builder made from this location
     * and every Location built from that builder share one map instance.
     */
    private final Map<String, String> customFields;

    /**
     * Copies every builder field without checks; the position getters below need a non-null
     * position.
     */
    private Location(Builder builder) {
        this.time = builder.time;
        this.provider = builder.provider;
        this.position = builder.position;
        this.accuracy = builder.accuracy;
        this.bearing = builder.bearing;
        this.cartesianBearing = builder.cartesianBearing;
        this.bearingQuality = builder.bearingQuality;
        this.quality = builder.quality;
        this.pitch = builder.pitch;
        this.roll = builder.roll;
        this.deviceId = builder.deviceId;
        this.customFields = builder.customFields;
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    public Point getPosition() {
        return position;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Angle getBearing() {
        return bearing;
    }

    public Angle getCartesianBearing() {
        return cartesianBearing;
    }

    public Quality getBearingQuality() {
        return bearingQuality;
    }

    public Quality getQuality() {
        return quality;
    }

    public Angle getPitch() {
        return pitch;
    }

    public Angle getRoll() {
        return roll;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * This and the next five getters call straight into the wrapped Point, so they throw a
     * NullPointerException if the builder was given a null position.
     */
    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    public boolean isIndoor() {
        return position.isIndoor();
    }

    public boolean isOutdoor() {
        return position.isOutdoor();
    }

    /**
     * The position's keys (see {@link Point#toMap()}) plus the fix: angles in degrees.
     */
    public Map<String, Object> toMap() {
        // Starts from the Point's own map, which must therefore accept puts; any key below that
        // the Point map also has is overwritten with the fix's value.
        Map<String, Object> map = position.toMap();
        map.put("timestamp", time);
        map.put("provider", provider);
        map.put("accuracy", accuracy);
        // Both bearings and both qualities are dereferenced here, so none may be null; the builder
        // defaults keep them set unless a caller passes null. Pitch and roll do not go into the
        // map.
        map.put("bearing", bearing.degrees());
        map.put("cartesianBearing", cartesianBearing.degrees());
        map.put("bearingQuality", bearingQuality.name());
        map.put("quality", quality.name());
        map.put("deviceId", deviceId);
        // Taken from the position rather than from a stored field of the fix.
        map.put("isIndoor", isIndoor());
        map.put("customFields", customFields);
        return map;
    }

    @Override
    public String toString() {
        // Leaves out pitch, roll, bearingQuality, deviceId and customFields, so two fixes can
        // print alike yet differ.
        return "Location{time=" + time + ", provider=" + provider + ", " + position + ", accuracy=" + accuracy
                + ", bearing=" + bearing + ", cartesianBearing=" + cartesianBearing + ", quality=" + quality + '}';
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format: createFromParcel reads the same twelve values
        // in exactly this order, so adding, removing or reordering a field means changing both.
        // writeSerializable takes a Serializable, so Point and Angle must implement it.
        dest.writeLong(time);
        dest.writeString(provider);
        dest.writeSerializable(position);
        dest.writeFloat(accuracy);
        dest.writeSerializable(bearing);
        dest.writeSerializable(cartesianBearing);
        dest.writeSerializable(bearingQuality);
        dest.writeSerializable(quality);
        dest.writeSerializable(pitch);
        dest.writeSerializable(roll);
        dest.writeString(deviceId);
        // Map is not itself Serializable, so the entries are copied into a HashMap, which is; a
        // null map is written as null and read back as null.
        dest.writeSerializable(customFields == null ? null : new HashMap<>(customFields));
    }

    /**
     * The unchecked warning comes from casting the deserialized object back to Map<String,
     * String>.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so time, provider, position and
            // accuracy are read in the order writeToParcel wrote them.
            Builder builder = new Builder(in.readLong(), in.readString(), (Point) in.readSerializable(), in.readFloat());
            builder.bearing = (Angle) in.readSerializable();
            builder.cartesianBearing = (Angle) in.readSerializable();
            builder.bearingQuality = (Quality) in.readSerializable();
            builder.quality = (Quality) in.readSerializable();
            builder.pitch = (Angle) in.readSerializable();
            builder.roll = (Angle) in.readSerializable();
            builder.deviceId = in.readString();
            // After a round trip this is a HashMap, or null if the sender's map was null; the
            // Builder's empty-map default does not apply here.
            builder.customFields = (Map<String, String>) in.readSerializable();
            return builder.build();
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Only time, provider, position and accuracy are given up front, and provider and accuracy can
     * be set nowhere else; the other fields keep the defaults below until a setter changes them.
     * Each setter returns the builder for chaining.
     */
    public static class Builder {
        private long time;
        private String provider;
        private Point position;
        private float accuracy;
        private Angle bearing = Angle.fromDegrees(0);
        private Angle cartesianBearing = Angle.fromDegrees(0);
        private Quality bearingQuality = Quality.LOW;
        private Quality quality = Quality.LOW;
        private Angle pitch = Angle.fromDegrees(0);
        private Angle roll = Angle.fromDegrees(0);
        private String deviceId;
        /**
         * Each new builder gets its own empty map, but customFields(...) and the copy constructor
         * replace it with the caller's map without copying.
         */
        private Map<String, String> customFields = new HashMap<>();

        public Builder(long time, String provider, Point position, float accuracy) {
            this.time = time;
            this.provider = provider;
            this.position = position;
            this.accuracy = accuracy;
        }

        /**
         * Copies a location so single fields can be changed; the new builder and the source share
         * the same customFields map.
         */
        public Builder(Location location) {
            this(location.time, location.provider, location.position, location.accuracy);
            this.bearing = location.bearing;
            this.cartesianBearing = location.cartesianBearing;
            this.bearingQuality = location.bearingQuality;
            this.quality = location.quality;
            this.pitch = location.pitch;
            this.roll = location.roll;
            this.deviceId = location.deviceId;
            this.customFields = location.customFields;
        }

        public Builder timestamp(long time) {
            this.time = time;
            return this;
        }

        public Builder position(Point position) {
            this.position = position;
            return this;
        }

        public Builder bearing(Angle bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Sets both angles but leaves bearingQuality as it was.
         */
        public Builder cartesianBearing(Angle bearing, Angle cartesianBearing) {
            this.bearing = bearing;
            this.cartesianBearing = cartesianBearing;
            return this;
        }

        /**
         * Same as the two-argument form, plus the bearing quality; the two steps touch different
         * fields, so their order does not matter.
         */
        public Builder cartesianBearing(Angle bearing, Angle cartesianBearing, Quality bearingQuality) {
            this.bearingQuality = bearingQuality;
            return cartesianBearing(bearing, cartesianBearing);
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder pitch(Angle pitch) {
            this.pitch = pitch;
            return this;
        }

        public Builder roll(Angle roll) {
            this.roll = roll;
            return this;
        }

        /**
         * Takes pitch and roll from a device rotation matrix (3x3 or 4x4).
         */
        public Builder rotationMatrix(float[] rotationMatrix) {
            // SensorManager.getOrientation fills this array with azimuth, pitch and roll in
            // radians; the azimuth in index 0 is dropped, so the bearings are not changed here.
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            this.pitch = Angle.fromRadians(orientation[1]);
            this.roll = Angle.fromRadians(orientation[2]);
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Reads the fields at call time, so one builder can make several fixes, all sharing its
         * customFields map.
         */
        public Location build() {
            return new Location(this);
        }
    }
}
