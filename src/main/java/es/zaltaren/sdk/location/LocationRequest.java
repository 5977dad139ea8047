/*
 * Holds positioning settings that are fixed by the nested Builder. Most toggles are boxed, so null
 * means the caller did not choose. useGlobalLocation, locationDelimitedByRoute and routeId are
 * primitives that default to false and 0. The Builder can also start from an existing request so
 * only a few settings change. fields() lists every field in one fixed order, and equals, hashCode
 * and writeToParcel all use that order. CREATOR reads values back in the same order, so adding a
 * field means changing fields(), both constructors, the Builder and CREATOR together.
 */
package es.zaltaren.sdk.location;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a positioning session uses and how. The settings a request leaves null come from remote
 * configuration or its defaults when the session starts.
 */
public class LocationRequest implements Parcelable {

    /**
     * How the user moves. BY_FOOT is DEFAULT_MOTION_MODE, but the Builder leaves motionMode null
     * until it is set.
     */
    public enum MotionMode {
        BY_FOOT,
        BY_CAR,
        RADIOMAX,
        WALK_VISUAL_ODOMETRY
    }

    /**
     * How often positions are uploaded for realtime tracking.
     */
    public enum RealtimeUpdateInterval {
        /**
         * Each interval is in milliseconds. NEVER carries 0, and NORMAL is ten times REALTIME
         * (10000 against 1000).
         */
        NEVER(0),
        REALTIME(1000),
        NORMAL(10000),
        BATTERY_SAVER(60000);

        private final int interval;

        RealtimeUpdateInterval(int interval) {
            this.interval = interval;
        }

        /**
         * Milliseconds.
         */
        public int getInterval() {
            return interval;
        }
    }

    /**
     * Nothing in this class applies these defaults, because the Builder leaves motionMode and
     * realtimeUpdateInterval null until they are set.
     */
    public static final MotionMode DEFAULT_MOTION_MODE = MotionMode.BY_FOOT;
    public static final RealtimeUpdateInterval DEFAULT_REALTIME_UPDATE_INTERVAL = RealtimeUpdateInterval.NEVER;

    private final String buildingIdentifier;
    /**
     * Boxed so that "not set" (null) is distinct from false. The Builder setters take primitives,
     * so a value that was set is never null.
     */
    private final Boolean useWifi;
    private final Boolean useBle;
    private final Boolean useGps;
    private final Boolean useBarometer;
    private final Boolean useGyro;
    private final Boolean useCompass;
    private final Boolean ignoreWifiThrottling;
    private final Boolean autoEnableBleDuringPositioning;
    private final Boolean useDeadReckoning;
    private final MotionMode motionMode;
    private final Boolean useForegroundService;
    private final Boolean useLocationsCache;
    private final Boolean useBatterySaver;
    private final RealtimeUpdateInterval realtimeUpdateInterval;
    /**
     * Null until set, never silently 0.
     */
    private final Float smallestDisplacement;
    private final Integer interval;
    private final Boolean preloadInfo;
    private final Boolean avoidDoze;
    /**
     * A primitive, so a request that never set it reads false, not null.
     */
    private final boolean useGlobalLocation;
    /**
     * Starts empty in the Builder and is replaced by a fresh list on each addBeaconFilters, so it
     * is non-null unless CREATOR reads back a null.
     */
    private final List<BeaconFilter> beaconFilters;
    private final Notification foregroundServiceNotification;
    private final ForegroundServiceNotificationOptions foregroundServiceNotificationOptions;
    /**
     * The Builder starts this and routeAdjustment from their own default builders, so each stays
     * non-null unless null is passed in.
     */
    private final OutdoorLocationOptions outdoorLocationOptions;
    private final RouteAdjustment routeAdjustment;
    private final boolean locationDelimitedByRoute;
    private final List<Point> routePoints;
    private final int routeId;

    /**
     * Copies each Builder field by reference. Later Builder calls assign new values or lists
     * instead of changing the shared ones, so a built request keeps what it had at build time.
     */
    private LocationRequest(Builder b) {
        this.buildingIdentifier = b.buildingIdentifier;
        this.useWifi = b.useWifi;
        this.useBle = b.useBle;
        this.useGps = b.useGps;
        this.useBarometer = b.useBarometer;
        this.useGyro = b.useGyro;
        this.useCompass = b.useCompass;
        this.ignoreWifiThrottling = b.ignoreWifiThrottling;
        this.autoEnableBleDuringPositioning = b.autoEnableBleDuringPositioning;
        this.useDeadReckoning = b.useDeadReckoning;
        this.motionMode = b.motionMode;
        this.useForegroundService = b.useForegroundService;
        this.useLocationsCache = b.useLocationsCache;
        this.useBatterySaver = b.useBatterySaver;
        this.realtimeUpdateInterval = b.realtimeUpdateInterval;
        this.smallestDisplacement = b.smallestDisplacement;
        this.interval = b.interval;
        this.preloadInfo = b.preloadInfo;
        this.avoidDoze = b.avoidDoze;
        this.useGlobalLocation = b.useGlobalLocation;
        this.beaconFilters = b.beaconFilters;
        this.foregroundServiceNotification = b.foregroundServiceNotification;
        this.foregroundServiceNotificationOptions = b.foregroundServiceNotificationOptions;
        this.outdoorLocationOptions = b.outdoorLocationOptions;
        this.routeAdjustment = b.routeAdjustment;
        this.locationDelimitedByRoute = b.locationDelimitedByRoute;
        this.routePoints = b.routePoints;
        this.routeId = b.routeId;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public Boolean useWifi() {
        return useWifi;
    }

    public Boolean useBle() {
        return useBle;
    }

    public Boolean useGps() {
        return useGps;
    }

    public Boolean useBarometer() {
        return useBarometer;
    }

    public Boolean useGyro() {
        return useGyro;
    }

    public Boolean useCompass() {
        return useCompass;
    }

    public Boolean isIgnoreWifiThrottling() {
        return ignoreWifiThrottling;
    }

    public Boolean autoEnableBleDuringPositioning() {
        return autoEnableBleDuringPositioning;
    }

    public Boolean useDeadReckoning() {
        return useDeadReckoning;
    }

    public MotionMode getMotionMode() {
        return motionMode;
    }

    public Boolean useForegroundService() {
        return useForegroundService;
    }

    public Boolean useLocationsCache() {
        return useLocationsCache;
    }

    public Boolean useBatterySaver() {
        return useBatterySaver;
    }

    public RealtimeUpdateInterval getRealtimeUpdateInterval() {
        return realtimeUpdateInterval;
    }

    /**
     * Metres a new position must move from the last one to be told.
     */
    public Float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    /**
     * Milliseconds between positions.
     */
    public Integer getInterval() {
        return interval;
    }

    public Boolean isPreloadInfo() {
        return preloadInfo;
    }

    public Boolean avoidDoze() {
        return avoidDoze;
    }

    /**
     * Indoor and outdoor positioning, with the building found on the way.
     */
    public boolean useGlobalLocation() {
        return useGlobalLocation;
    }

    public List<BeaconFilter> getBeaconFilters() {
        return beaconFilters;
    }

    public Notification getForegroundServiceNotification() {
        return foregroundServiceNotification;
    }

    public ForegroundServiceNotificationOptions getForegroundServiceNotificationOptions() {
        return foregroundServiceNotificationOptions;
    }

    public OutdoorLocationOptions getOutdoorLocationOptions() {
        return outdoorLocationOptions;
    }

    public RouteAdjustment getRouteAdjustment() {
        return routeAdjustment;
    }

    public boolean isLocationDelimitedByRoute() {
        return locationDelimitedByRoute;
    }

    public List<Point> getRoutePoints() {
        return routePoints;
    }

    public int getRouteId() {
        return routeId;
    }

    /**
     * Gives the single field order, 28 entries, that writeToParcel writes and CREATOR reads, so a
     * field moved here must be moved there too. The primitives useGlobalLocation,
     * locationDelimitedByRoute and routeId are boxed into Boolean and Integer here, and CREATOR
     * casts them back.
     */
    private Object[] fields() {
        return new Object[]{buildingIdentifier, useWifi, useBle, useGps, useBarometer, useGyro, useCompass,
                ignoreWifiThrottling, autoEnableBleDuringPositioning, useDeadReckoning, motionMode,
                useForegroundService, useLocationsCache, useBatterySaver, realtimeUpdateInterval,
                smallestDisplacement, interval, preloadInfo, avoidDoze, useGlobalLocation, beaconFilters,
                foregroundServiceNotification, foregroundServiceNotificationOptions, outdoorLocationOptions,
                routeAdjustment, locationDelimitedByRoute, routePoints, routeId};
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares the arrays position by position with each element's equals,
        // treating two nulls as equal. Two requests therefore match only when all 28 fields match.
        return o instanceof LocationRequest && Arrays.equals(fields(), ((LocationRequest) o).fields());
    }

    @Override
    public int hashCode() {
        // Hashes the same array that equals compares, so equal requests always get the same hash.
        return Arrays.hashCode(fields());
    }

    @Override
    public String toString() {
        // The notification and its options are left out. Outdoor options and route adjustment
        // appear through their own toString with no label.
        return "LocationRequest{building=" + buildingIdentifier + ", wifi=" + useWifi + ", ble=" + useBle + ", gps="
                + useGps + ", barometer=" + useBarometer + ", gyro=" + useGyro + ", compass=" + useCompass
                + ", ignoreWifiThrottling=" + ignoreWifiThrottling + ", autoEnableBle=" + autoEnableBleDuringPositioning
                + ", deadReckoning=" + useDeadReckoning + ", motionMode=" + motionMode + ", foregroundService="
                + useForegroundService + ", locationsCache=" + useLocationsCache + ", batterySaver=" + useBatterySaver
                + ", realtime=" + realtimeUpdateInterval + ", smallestDisplacement=" + smallestDisplacement
                + ", interval=" + interval + ", preloadInfo=" + preloadInfo + ", avoidDoze=" + avoidDoze
                + ", global=" + useGlobalLocation + ", beaconFilters=" + beaconFilters + ", " + outdoorLocationOptions
                + ", " + routeAdjustment + ", delimitedByRoute=" + locationDelimitedByRoute + ", routeId=" + routeId
                + ", routePoints=" + routePoints + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before each value, so null fields and mixed types survive
        // the round trip. A value of a type writeValue cannot handle throws at runtime.
        for (Object field : fields()) {
            dest.writeValue(field);
        }
    }

    @SuppressWarnings("unchecked")
    public static final Creator<LocationRequest> CREATOR = new Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            // The SDK's class loader is passed so that readValue can recreate the SDK's own types,
            // such as the enums, filters, points and option objects.
            ClassLoader loader = LocationRequest.class.getClassLoader();
            // Assigning the Builder's fields directly, not through its setters, keeps nulls,
            // because the setters take primitives and could not restore an unset Boolean. Each
            // read also overwrites the Builder's starting lists and option objects, with null if
            // null was written.
            Builder b = new Builder();
            b.buildingIdentifier = (String) in.readValue(loader);
            b.useWifi = (Boolean) in.readValue(loader);
            b.useBle = (Boolean) in.readValue(loader);
            b.useGps = (Boolean) in.readValue(loader);
            b.useBarometer = (Boolean) in.readValue(loader);
            b.useGyro = (Boolean) in.readValue(loader);
            b.useCompass = (Boolean) in.readValue(loader);
            b.ignoreWifiThrottling = (Boolean) in.readValue(loader);
            b.autoEnableBleDuringPositioning = (Boolean) in.readValue(loader);
            b.useDeadReckoning = (Boolean) in.readValue(loader);
            b.motionMode = (MotionMode) in.readValue(loader);
            b.useForegroundService = (Boolean) in.readValue(loader);
            b.useLocationsCache = (Boolean) in.readValue(loader);
            b.useBatterySaver = (Boolean) in.readValue(loader);
            b.realtimeUpdateInterval = (RealtimeUpdateInterval) in.readValue(loader);
            b.smallestDisplacement = (Float) in.readValue(loader);
            b.interval = (Integer) in.readValue(loader);
            b.preloadInfo = (Boolean) in.readValue(loader);
            b.avoidDoze = (Boolean) in.readValue(loader);
            // Never null here, since fields() boxed a primitive; the value unboxes into the
            // Builder's boolean field.
            b.useGlobalLocation = (Boolean) in.readValue(loader);
            // Unchecked cast: readValue returns an ArrayList whose elements are restored with the
            // loader, and their types are not checked at this point.
            b.beaconFilters = (List<BeaconFilter>) in.readValue(loader);
            b.foregroundServiceNotification = (Notification) in.readValue(loader);
            b.foregroundServiceNotificationOptions = (ForegroundServiceNotificationOptions) in.readValue(loader);
            b.outdoorLocationOptions = (OutdoorLocationOptions) in.readValue(loader);
            b.routeAdjustment = (RouteAdjustment) in.readValue(loader);
            b.locationDelimitedByRoute = (Boolean) in.readValue(loader);
            b.routePoints = (List<Point>) in.readValue(loader);
            // Like useGlobalLocation, this was written from a primitive, so the Integer is
            // non-null and unboxes into the int field.
            b.routeId = (Integer) in.readValue(loader);
            return b.build();
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };

    /**
     * Boxed settings start null, meaning unset. The lists start empty, and outdoor options and
     * route adjustment start from their own builders' defaults.
     */
    public static class Builder {
        private String buildingIdentifier;
        private Boolean useWifi;
        private Boolean useBle;
        private Boolean useGps;
        private Boolean useBarometer;
        private Boolean useGyro;
        private Boolean useCompass;
        private Boolean ignoreWifiThrottling;
        private Boolean autoEnableBleDuringPositioning;
        private Boolean useDeadReckoning;
        private MotionMode motionMode;
        private Boolean useForegroundService;
        private Boolean useLocationsCache;
        private Boolean useBatterySaver;
        private RealtimeUpdateInterval realtimeUpdateInterval;
        private Float smallestDisplacement;
        private Integer interval;
        private Boolean preloadInfo;
        private Boolean avoidDoze;
        private boolean useGlobalLocation;
        private List<BeaconFilter> beaconFilters = Collections.emptyList();
        private Notification foregroundServiceNotification;
        private ForegroundServiceNotificationOptions foregroundServiceNotificationOptions;
        private OutdoorLocationOptions outdoorLocationOptions = new OutdoorLocationOptions.Builder().build();
        private RouteAdjustment routeAdjustment = new RouteAdjustment.Builder().build();
        private boolean locationDelimitedByRoute;
        private List<Point> routePoints = Collections.emptyList();
        private int routeId;

        public Builder() {
        }

        /**
         * Copies a built request so only a few settings need changing. Lists and option objects
         * stay shared until a setter replaces them, and the list setters build new lists, so the
         * source request is never altered.
         */
        public Builder(LocationRequest r) {
            this.buildingIdentifier = r.buildingIdentifier;
            this.useWifi = r.useWifi;
            this.useBle = r.useBle;
            this.useGps = r.useGps;
            this.useBarometer = r.useBarometer;
            this.useGyro = r.useGyro;
            this.useCompass = r.useCompass;
            this.ignoreWifiThrottling = r.ignoreWifiThrottling;
            this.autoEnableBleDuringPositioning = r.autoEnableBleDuringPositioning;
            this.useDeadReckoning = r.useDeadReckoning;
            this.motionMode = r.motionMode;
            this.useForegroundService = r.useForegroundService;
            this.useLocationsCache = r.useLocationsCache;
            this.useBatterySaver = r.useBatterySaver;
            this.realtimeUpdateInterval = r.realtimeUpdateInterval;
            this.smallestDisplacement = r.smallestDisplacement;
            this.interval = r.interval;
            this.preloadInfo = r.preloadInfo;
            this.avoidDoze = r.avoidDoze;
            this.useGlobalLocation = r.useGlobalLocation;
            this.beaconFilters = r.beaconFilters;
            this.foregroundServiceNotification = r.foregroundServiceNotification;
            this.foregroundServiceNotificationOptions = r.foregroundServiceNotificationOptions;
            this.outdoorLocationOptions = r.outdoorLocationOptions;
            this.routeAdjustment = r.routeAdjustment;
            this.locationDelimitedByRoute = r.locationDelimitedByRoute;
            this.routePoints = r.routePoints;
            this.routeId = r.routeId;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        /**
         * Like every boolean setter here, this takes a primitive, so once it is called the setting
         * cannot be set back to unset on this Builder.
         */
        public Builder useWifi(boolean value) {
            this.useWifi = value;
            return this;
        }

        public Builder useBle(boolean value) {
            this.useBle = value;
            return this;
        }

        public Builder useGps(boolean value) {
            this.useGps = value;
            return this;
        }

        public Builder useBarometer(boolean value) {
            this.useBarometer = value;
            return this;
        }

        public Builder useGyro(boolean value) {
            this.useGyro = value;
            return this;
        }

        public Builder useCompass(boolean value) {
            this.useCompass = value;
            return this;
        }

        public Builder ignoreWifiThrottling(boolean value) {
            this.ignoreWifiThrottling = value;
            return this;
        }

        public Builder autoEnableBleDuringPositioning(boolean value) {
            this.autoEnableBleDuringPositioning = value;
            return this;
        }

        public Builder useDeadReckoning(boolean value) {
            this.useDeadReckoning = value;
            return this;
        }

        public Builder motionMode(MotionMode motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        public Builder useForegroundService(boolean value) {
            this.useForegroundService = value;
            return this;
        }

        public Builder useLocationsCache(boolean value) {
            this.useLocationsCache = value;
            return this;
        }

        public Builder useBatterySaver(boolean value) {
            this.useBatterySaver = value;
            return this;
        }

        public Builder realtimeUpdateInterval(RealtimeUpdateInterval realtimeUpdateInterval) {
            this.realtimeUpdateInterval = realtimeUpdateInterval;
            return this;
        }

        /**
         * Stored boxed in metres, so a request that never calls this keeps null rather than 0.
         */
        public Builder smallestDisplacement(float metres) {
            this.smallestDisplacement = metres;
            return this;
        }

        /**
         * In milliseconds; for example, 1000 asks for a position about once a second.
         */
        public Builder interval(int millis) {
            this.interval = millis;
            return this;
        }

        public Builder preloadInfo(boolean value) {
            this.preloadInfo = value;
            return this;
        }

        public Builder avoidDoze(boolean value) {
            this.avoidDoze = value;
            return this;
        }

        /**
         * Primitive in the request, so not calling this means false.
         */
        public Builder useGlobalLocation(boolean value) {
            this.useGlobalLocation = value;
            return this;
        }

        /**
         * Adds to the filters already set.
         */
        public Builder addBeaconFilters(List<BeaconFilter> beaconFilters) {
            // Builds a fresh list on each call, so the previous list and any source request stay
            // unchanged. For example, adding two filters and then one more gives three, and
            // duplicates are kept.
            List<BeaconFilter> all = new ArrayList<>(this.beaconFilters);
            all.addAll(beaconFilters);
            this.beaconFilters = all;
            return this;
        }

        public Builder foregroundServiceNotification(Notification notification) {
            this.foregroundServiceNotification = notification;
            return this;
        }

        public Builder foregroundServiceNotificationOptions(ForegroundServiceNotificationOptions options) {
            this.foregroundServiceNotificationOptions = options;
            return this;
        }

        /**
         * Passing null replaces the default options with null.
         */
        public Builder outdoorLocationOptions(OutdoorLocationOptions options) {
            this.outdoorLocationOptions = options;
            return this;
        }

        /**
         * Passing null replaces the default route adjustment with null.
         */
        public Builder routeAdjustment(RouteAdjustment routeAdjustment) {
            this.routeAdjustment = routeAdjustment;
            return this;
        }

        public Builder locationDelimitedByRoute(boolean value) {
            this.locationDelimitedByRoute = value;
            return this;
        }

        /**
         * Sets the route points (those given before are replaced).
         */
        public Builder addRoutePoints(List<Point> routePoints) {
            // Copies the caller's list, so later changes to it don't reach the request; a null
            // list throws in the ArrayList constructor.
            this.routePoints = new ArrayList<>(routePoints);
            return this;
        }

        public Builder routeId(int routeId) {
            this.routeId = routeId;
            return this;
        }

        /**
         * Does no validation: any mix of set and unset values is built exactly as given.
         */
        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
