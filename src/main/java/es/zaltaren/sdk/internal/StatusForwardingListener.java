/*
 * Forwards every location callback to the wrapped listener. When the state becomes STOPPED, it
 * also stops the controller's location service and unregisters the controller's command receiver
 * from the local broadcast manager.
 */
package es.zaltaren.sdk.internal;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.model.location.Location;

public class StatusForwardingListener implements LocationCallback {
    public final LocationServiceController controller;
    public final LocationCallback listener;

    public StatusForwardingListener(LocationServiceController controller,
                                    LocationCallback listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onError(es.zaltaren.sdk.error.Error error) {
        listener.onError(error);
    }

    @Override
    public void onStateChanged(InitState state) {
        listener.onStateChanged(state);
        // The cleanup runs after the listener has been told, so the listener sees STOPPED before
        // the service is stopped.
        if (state == InitState.STOPPED) {
            // Since the service stopped, we need to do some cleanups...
            controller.locationService.stop();
            LocalBroadcastManager.getInstance(controller.context).unregisterReceiver(controller.commandReceiver);
        }
    }

    @Override
    public void onLocation(Location location) {
        listener.onLocation(location);
    }
}
