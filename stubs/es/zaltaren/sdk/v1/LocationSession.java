// Stand-in for the product's native positioning engine (es.zaltaren.sdk.v1), which can't be had:
// a positioning session. start() loads the building (its geometry and floors) and retrieves its
// model, then, on the main thread, starts the sensors and the engine's server through the SDK's ServerDispatcher, which
// hands the engine's answers on as locations; the session is STARTED from then until stop(). While
// started it takes parameter updates (UPDATE_LOCATION_REQUEST: a new route) and answers each with
// ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE.
package es.zaltaren.sdk.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.BatterySaver;
import es.zaltaren.sdk.internal.CartographyFile;
import es.zaltaren.sdk.internal.CartographyStore;
import es.zaltaren.sdk.internal.LocationStatusNotifier;
import es.zaltaren.sdk.internal.LocationSensorService;
import es.zaltaren.sdk.internal.NetworkOptionsHolder;
import es.zaltaren.sdk.internal.SdkState;
import es.zaltaren.sdk.internal.ServerDispatcher;
import es.zaltaren.sdk.internal.StatusMessageSender;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

public class LocationSession {

    public volatile LocationStatus status = LocationStatus.STOPPED;

    private final LocationSensorService sensorService;
    private final ServerDispatcher dispatcher;
    private final LocalBroadcastManager broadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BatterySaver batterySaver;
    private LocationRequest request;
    /**
     * Each start and stop takes a new value, so the answers of an earlier start are dropped.
     */
    private long generation;

    public LocationSession(Context context, LocationSensorService sensorService, ServerDispatcher dispatcher) {
        this.sensorService = sensorService;
        this.dispatcher = dispatcher;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        dispatcher.initialize(context);
    }

    /**
     * A route update replaces the route of the running request; its route id tags the answer.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationRequest update = intent.getParcelableExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST");
            if (update == null) return;
            synchronized (LocationSession.this) {
                if (status != LocationStatus.STARTED) return;
                request = new LocationRequest.Builder(request)
                        .locationDelimitedByRoute(update.isLocationDelimitedByRoute())
                        .addRoutePoints(update.getRoutePoints())
                        .routeId(update.getRouteId())
                        .build();
                dispatcher.setLocationRequest(request);
            }
            Intent answer = new Intent("es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE");
            answer.putExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT", true);
            answer.putExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER", update.getRouteId());
            broadcastManager.sendBroadcast(answer);
        }
    };

    public synchronized void start(final long sessionTimestamp, final LocationRequest request,
                                   final CartographyFile cartography, final boolean needsCache) {
        stop();
        final long started = generation;
        final NetworkOptionsHolder options = new NetworkOptionsHolder(new NetworkOptionsHolder.Builder()).applyOptions(null);
        SdkState.buildingLoader.fetchBuildingInfo(request.getBuildingIdentifier(), options, new es.zaltaren.sdk.utils.Handler<BuildingInfo>() {
            @Override
            public void onSuccess(final BuildingInfo info) {
                ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(cartography.getResource(), options,
                        new es.zaltaren.sdk.utils.Handler<String>() {
                            @Override
                            public void onSuccess(final String modelPath) {
                                mainHandler.post(() -> begin(started, sessionTimestamp, request, info, modelPath, needsCache));
                            }

                            @Override
                            public void onFailure(Error error) {
                                mainHandler.post(() -> fail(started, error));
                            }
                        });
            }

            @Override
            public void onFailure(Error error) {
                mainHandler.post(() -> fail(started, error));
            }
        });
    }

    private synchronized void begin(long started, long sessionTimestamp, LocationRequest request, BuildingInfo info,
                                    String modelPath, boolean needsCache) {
        if (started != generation) return;
        Building building = info.getBuilding();
        CoordinateConverter converter = new CoordinateConverter(building.getDimensions(), building.getCenter(),
                building.getRotation());
        dispatcher.setBuilding(building);
        dispatcher.setCoordinateConverter(converter);
        dispatcher.setTimestampSession(sessionTimestamp);
        dispatcher.getPositionMapper().building = building;
        dispatcher.getPositionMapper().coordinateConverter = converter;
        dispatcher.getPositionMapper().timestampSession = sessionTimestamp;
        dispatcher.getCartographyFile().setCurrentModel(new CartographyStore.Model(modelPath));
        for (ServerBase server : dispatcher.getServers().values()) {
            server.configure(request, sessionTimestamp, building, info.getFloors(), converter);
        }
        this.request = request;
        sensorService.start();
        dispatcher.start(request, needsCache);
        if (Boolean.TRUE.equals(request.useBatterySaver())) {
            batterySaver = new BatterySaver(sensorService, dispatcher, new StatusMessageSender(dispatcher),
                    new Handler(Looper.getMainLooper()));
            batterySaver.start();
        }
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("es.zaltaren.sdk.UPDATE_LOCATION_REQUEST"));
        status = LocationStatus.STARTED;
        LocationStatusNotifier.notifyStatus(LocationStatus.STARTED);
    }

    private synchronized void fail(long started, Error error) {
        if (started != generation) return;
        LocationStatusNotifier.notifyError(error);
    }

    public synchronized void stop() {
        generation++;
        if (status == LocationStatus.STARTED) {
            broadcastManager.unregisterReceiver(updateReceiver);
            if (batterySaver != null) {
                batterySaver.stop();
                batterySaver = null;
            }
            dispatcher.stop(false);
            sensorService.stop();
        }
        status = LocationStatus.STOPPED;
    }

    /**
     * The engine takes a ground truth as where the user is; false while no session runs.
     */
    public synchronized boolean sendGroundTruth(GroundTruthEvent event) {
        if (status != LocationStatus.STARTED) return false;
        for (ServerBase server : dispatcher.getServers().values()) {
            server.addGroundTruth(event.getLatitude(), event.getLongitude(), event.getFloorIdentifier());
        }
        return true;
    }
}
