package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.List;

public class RealtimeLocationCallback extends RealtimeLocationHandler {

    public RealtimeListenerRegistry listenerRegistry;
    public RealtimePositionUploader manager;

    public RealtimeLocationCallback(RealtimePositionUploader manager) {
        this.manager = manager;
    }

    @Override
    public void disable() {
        // Only stops scheduleFetch from starting new uploads. An upload already running continues.
        manager.enabled = false;
    }

    public final void dispatch(RealtimeData realtimeData, PositionContext positionContext) {
        RealtimePositionUploader manager = this.manager;
        // LocationSensorService.stop drops every sensor listener, so the BLE scans (for the
        // followed devices) are listened to again while locations come.
        LocationSensors sensors = LocationSensors.INSTANCE;
        synchronized (sensors) {
            if (!sensors.listeners.contains(manager)) {
                sensors.addListener(manager);
            }
        }
        synchronized (manager) {
            // Work runs on the manager's executor. Taking the manager lock orders it with
            // setUpdateInterval.
            manager.executor.execute(new RealtimePositionNotifier(manager, realtimeData, positionContext));
        }
    }

    @Override
    public synchronized void setUpdateInterval(LocationRequest.RealtimeUpdateInterval updateInterval) {
        RealtimePositionUploader manager = this.manager;
        synchronized (manager) {
            // Rescheduling only on an actual change keeps repeated calls from restarting the
            // periodic timer.
            if (manager.updateInterval != updateInterval) {
                manager.updateInterval = updateInterval;
                manager.schedulePeriodic();
            }
        }
    }

    @Override
    public synchronized void onLocation(Location location) {
        // The building id comes from the location itself. The third field is left null.
        RealtimeData realtimeData = new RealtimeData(location, location.getBuildingIdentifier(), null);
        PositionContext positionContext = new PositionContext(location);

        dispatch(realtimeData, positionContext);
    }

    @Override
    public void enable() {
        manager.enabled = true;
    }

    /**
     * Starts a realtime session: locations are stored under its start time and the signed-in
     * account, the followed devices are looked for in the BLE scans, and the stored positions are
     * uploaded every interval.
     */
    public void scheduleRealtimeUpdates(LocationRequest.RealtimeUpdateInterval updateInterval, long sessionTimestamp, Context context) {
        RealtimePositionUploader manager = this.manager;
        synchronized (manager) {
            String account = ZaltarenSdk.configuration().currentEmailAccount();
            manager.accountEmail = account != null ? account : "";
            manager.sessionTimestamp = sessionTimestamp;
            manager.locationDb = SdkState.INSTANCE.getDatabase().realtimeDao();
            manager.updateInterval = updateInterval;
            manager.schedulePeriodic();
        }
        enable();
    }

    /**
     * Ends the session's uploads. Positions not yet sent stay stored and go with a later session.
     */
    public void onDestroy() {
        RealtimePositionUploader manager = this.manager;
        synchronized (manager) {
            if (manager.periodicTask != null) {
                manager.handler.removeCallbacks(manager.periodicTask);
                manager.periodicTask = null;
            }
            manager.bleScans.clear();
        }
        LocationSensors sensors = LocationSensors.INSTANCE;
        synchronized (sensors) {
            sensors.listeners.remove(manager);
        }
    }

    /**
     * The device ids (digits only) whose beacons, seen in recent BLE scans, get this device's
     * positions too.
     */
    public void followDevices(List<String> devices) {
        RealtimePositionUploader manager = this.manager;
        synchronized (manager) {
            List<Long> deviceIds = new ArrayList<>();
            for (String device : devices) {
                deviceIds.add(Long.parseLong(device));
            }
            manager.followedDeviceIds = deviceIds;
        }
    }
}
