/*
 * Relays broadcasts from the location service to a single LocationCallback listener. The receiver
 * reads an integer "command" extra and routes location updates, errors and status changes, and it
 * maps status codes to InitState values. A STOPPED status shuts the controller down through
 * stop(), which stops the service, unregisters the receiver from the local broadcast manager and
 * then reports STOPPED.
 */
package es.zaltaren.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LegacyZaltarenLocationService;
import es.zaltaren.sdk.model.location.Location;

public class LocationServiceController {
    public static final String TAG = "LocationServiceController";
    public Context context;

    public LegacyZaltarenLocationService locationService;
    public LocationCallback listener;

    public LocalBroadcastManager localBroadcastManager;

    /**
     * Returns false while no service is set, so it can be called before one exists.
     */
    public final boolean isRunning() {
        return locationService != null
                && locationService.isRunning();
    }

    public void stop() {
        locationService.stop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commandReceiver);
        if(listener != null) {
            listener.onStateChanged(InitState.STOPPED);
        }
    }

    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing command extra defaults to 0, which no case matches, so such intents are
            // ignored.
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                // location update
                case 2: {
                    Location location = intent.getParcelableExtra("location");
                    if (listener != null) {
                        listener.onLocation(location);
                    }
                    break;
                }
                // error report
                case 3: {
                    Error error = intent.getParcelableExtra("error");
                    // An error broadcast without an error extra is dropped rather than forwarded
                    // as null.
                    if (error != null && listener != null) {
                        listener.onError(error);
                    }
                    break;
                }
                // service status change
                case 1: {
                    // A missing status defaults to 5, and any code other than 2, 3 or 0 leaves
                    // initState at INITIALIZING; for example, status 1 reports INITIALIZING.
                    int status = intent.getIntExtra("status", 5);
                    InitState initState = InitState.INITIALIZING;
                    switch (status) {
                        case 2:
                            initState = InitState.STARTED;
                            break;
                        case 3:
                            initState = InitState.NO_OUTDOOR_LOCATION;
                            break;
                        case 0:
                            initState = InitState.STOPPED;
                            break;
                    }
                    if(listener != null) {
                        // STOPPED is not sent directly here, because stop() reports it after
                        // shutting down; with no listener set, a STOPPED status does not call
                        // stop() at all.
                        if(initState == InitState.STOPPED){
                            stop();
                        } else {
                            listener.onStateChanged(initState);
                        }
                    }
                    break;
                }
            }
        }
    };
}
