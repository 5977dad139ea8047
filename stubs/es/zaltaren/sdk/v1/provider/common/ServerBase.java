// Stand-in for the product's native positioning engine (es.zaltaren.sdk.v1), which can't be had:
// the engine's location server. It takes the fixes it is given (the device's location fixes, the
// app's external locations, a ground truth, a cached location) and answers, once per interval,
// with a positioning response in the building's cartesian frame when the last one lies inside the
// building, else with "user not in building".
package es.zaltaren.sdk.v1.provider.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.internal.GyroscopeData;
import es.zaltaren.sdk.internal.AltimeterData;
import es.zaltaren.sdk.internal.AltitudeData;
import es.zaltaren.sdk.internal.ArDataSample;
import es.zaltaren.sdk.internal.BleScanData;
import es.zaltaren.sdk.internal.ExternalLocationManager;
import es.zaltaren.sdk.internal.EngineListener;
import es.zaltaren.sdk.internal.LocationSensors;
import es.zaltaren.sdk.internal.MagneticFieldData;
import es.zaltaren.sdk.internal.OrientationData;
import es.zaltaren.sdk.internal.ResponseProvider;
import es.zaltaren.sdk.internal.SensorSample;
import es.zaltaren.sdk.internal.WifiScanData;
import es.zaltaren.sdk.internal.ZaltarenUtils;
import es.zaltaren.sdk.location.ExternalLocation;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

import java.util.List;

public class ServerBase implements LocationSensors.SensorListener, ExternalLocationManager.ExternalLocationListener {

    public enum ServerDescriptor {PHONE}

    public boolean useCachedLocation;
    public Location cachedLocation;

    private final Context context;
    private final EngineListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationRequest request;
    private long sessionTimestamp;
    private Building building;
    private List<Floor> floors;
    private CoordinateConverter converter;
    private boolean started;
    private int interval;
    private Fix lastFix;

    /**
     * A fix in the building's cartesian frame.
     */
    private static final class Fix {
        final double x;
        final double y;
        final String floorIdentifier;
        final float radius;
        final Float bearingDegrees;

        Fix(CartesianCoordinate coordinate, String floorIdentifier, float radius, Float bearingDegrees) {
            this.x = coordinate.getX();
            this.y = coordinate.getY();
            this.floorIdentifier = floorIdentifier;
            this.radius = radius;
            this.bearingDegrees = bearingDegrees;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            listener.onResponse(respond());
            handler.postDelayed(this, interval);
        }
    };

    public ServerBase(Context context, EngineListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The session's request and building, set before each start.
     */
    public synchronized void configure(LocationRequest request, long sessionTimestamp, Building building,
                                       List<Floor> floors, CoordinateConverter converter) {
        this.request = request;
        this.sessionTimestamp = sessionTimestamp;
        this.building = building;
        this.floors = floors;
        this.converter = converter;
    }

    public synchronized void start(int intervalMillis) {
        interval = intervalMillis;
        lastFix = null;
        if (useCachedLocation && cachedLocation != null) {
            onFix(cachedLocation.getCoordinate(), cachedLocation.getFloorIdentifier(), cachedLocation.getAccuracy(), null);
        }
        useCachedLocation = false;
        // The app's last external location counts until a newer fix comes.
        ExternalLocation external = ExternalLocationManager.getInstance().getLastLocation();
        if (external != null) {
            onExternalLocation(external);
        }
        started = true;
        LocationSensors.getInstance().addListener(this);
        ExternalLocationManager.getInstance().getListeners().add(this);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval);
    }

    /**
     * Drops the pending answer; the server stays registered until stop().
     */
    public void cancel() {
        handler.removeCallbacks(tick);
    }

    public synchronized void stop() {
        started = false;
        handler.removeCallbacks(tick);
        LocationSensors sensors = LocationSensors.getInstance();
        synchronized (sensors) {
            sensors.listeners.remove(this);
        }
        ExternalLocationManager.getInstance().getListeners().remove(this);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * The session's configuration message: the request as the engine receives it.
     */
    public Messages.ZaltarenMessage buildStartMessage() {
        return ZaltarenUtils.INSTANCE.buildLocationMessage(context, request, sessionTimestamp,
                building.getIdentifier(), null);
    }

    /**
     * A ground truth places the user where it says, with no error.
     */
    public void addGroundTruth(double latitude, double longitude, int floorIdentifier) {
        onFix(new Coordinate(latitude, longitude), String.valueOf(floorIdentifier), 0f, null);
    }

    @Override
    public void onExternalLocation(ExternalLocation externalLocation) {
        onFix(externalLocation.getLatLng(), externalLocation.getFloorId(), 0f, null);
    }

    /**
     * A device fix carries no floor: it is taken on the building's lowest floor.
     */
    @Override
    public void onLocation(android.location.Location location) {
        Floor lowest = null;
        for (Floor floor : floors) {
            if (lowest == null || floor.getLevel() < lowest.getLevel()) lowest = floor;
        }
        onFix(new Coordinate(location.getLatitude(), location.getLongitude()),
                lowest == null ? null : lowest.getIdentifier(), location.getAccuracy(),
                location.hasBearing() ? location.getBearing() : null);
    }

    private synchronized void onFix(Coordinate coordinate, String floorIdentifier, float radius, Float bearing) {
        if (converter == null) return;
        lastFix = new Fix(converter.toCartesianCoordinate(coordinate), floorIdentifier, radius, bearing);
    }

    private synchronized Responses.Response respond() {
        Responses.Response.Builder response = Responses.Response.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setProvider(ResponseProvider.INPHONE)
                .setTimestampSession(sessionTimestamp);
        Fix fix = lastFix;
        Integer level = fix == null ? null : floorLevel(fix.floorIdentifier);
        boolean inside = fix != null && level != null && fix.x >= 0 && fix.y >= 0
                && fix.x <= building.getDimensions().getWidth() && fix.y <= building.getDimensions().getHeight();
        if (!inside) {
            return response.setUserNotInBuilding(true).build();
        }
        float yaw = fix.bearingDegrees == null ? 0f : (float) Math.toRadians(fix.bearingDegrees);
        return response.setPositioning(Responses.Positioning.newBuilder()
                .setPose(Responses.Pose.newBuilder().setX((float) fix.x).setY((float) fix.y).setYaw(yaw))
                .setLevel(level)
                .setConverged(true)
                .setYawConverged(fix.bearingDegrees != null)
                .setRadius(fix.radius)).build();
    }

    /**
     * The floor identifier as the response's level, when it is one of the building's floors.
     */
    private Integer floorLevel(String floorIdentifier) {
        for (Floor floor : floors) {
            if (floor.getIdentifier().equals(floorIdentifier)) {
                try {
                    return Integer.parseInt(floorIdentifier);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void onWifiScan(WifiScanData wifiScan) {}

    @Override
    public void onBleScan(BleScanData bleScan) {}

    @Override
    public void onAltitude(AltitudeData altitude) {}

    @Override
    public void onEnvironment(ArDataSample environment) {}

    @Override
    public void onGyroscope(GyroscopeData gyroscope) {}

    @Override
    public void onAltimeter(AltimeterData altimeter) {}

    @Override
    public void onMagneticField(MagneticFieldData magneticField) {}

    @Override
    public void onAcceleration(SensorSample acceleration) {}

    @Override
    public void onOrientation(OrientationData orientationData) {}
}
