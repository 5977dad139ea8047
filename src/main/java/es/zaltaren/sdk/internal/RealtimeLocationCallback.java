package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.Location;

public class RealtimeLocationCallback extends RealtimeLocationHandler {

    public RealtimeListenerRegistry provider;
    public LocationRequestManager manager;

    public RealtimeLocationCallback(LocationRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public void disable() {
        // Only stops scheduleFetch from starting new uploads. An upload already running continues.
        manager.enabled = false;
    }

    public final void dispatch(RealtimeData realtimeData, PositionContext positionContext) {
        LocationRequestManager manager = this.manager;
        synchronized (manager) {
            // Work runs on the manager's executor. Taking the manager lock orders it with
            // setUpdateInterval.
            manager.executor.execute(new RealtimeDispatchTask(manager, realtimeData, positionContext));
        }
    }

    @Override
    public synchronized void setUpdateInterval(LocationRequest.RealtimeUpdateInterval updateInterval) {
        LocationRequestManager manager = this.manager;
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
}
