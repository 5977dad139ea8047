package es.zaltaren.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InitState;
import es.zaltaren.sdk.internal.LocationCallback;
import es.zaltaren.sdk.internal.SdkState;
import es.zaltaren.sdk.internal.ZaltarenPositioner;
import es.zaltaren.sdk.model.location.Location;

/**
 * Runs global (indoor and outdoor) positioning and tells its events by local broadcast ACTION, with
 * an int "command": 1 a state change ("status", the InitState's position), 2 a location
 * ("location"), 3 an error ("error"). A parameter update ("updateLocationRequestIntent") goes to
 * the indoor positioning that runs inside it.
 */
public class LegacyZaltarenLocationService {
    public static final String ACTION = "es.zaltaren.sdk.location.LEGACY_LOCATION_SERVICE";

    private final Context context;
    private final LocalBroadcastManager broadcastManager;
    private final ZaltarenPositioner positioner = new ZaltarenPositioner();
    private boolean running;

    private final LocationCallback positionerCallback = new LocationCallback() {
        @Override
        public void onError(Error error) {
            send(new Intent(ACTION).putExtra("command", 3).putExtra("error", error));
        }

        @Override
        public void onStateChanged(InitState state) {
            if (state == InitState.STOPPED) {
                running = false;
            }
            send(new Intent(ACTION).putExtra("command", 1).putExtra("status", state.ordinal()));
        }

        @Override
        public void onLocation(Location location) {
            send(new Intent(ACTION).putExtra("command", 2).putExtra("location", location));
        }
    };

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationRequest request = intent.getParcelableExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST");
            if (request != null) {
                SdkState.INSTANCE.getLocationSource().requestWithRoutePoints(request);
            }
        }
    };

    public LegacyZaltarenLocationService(Context context) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Must run on a thread with a Looper: the positioner schedules its work there.
     */
    public synchronized void start(LocationRequest request, long startTime) {
        running = true;
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("updateLocationRequestIntent"));
        positioner.start(context, positionerCallback, request, startTime);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Does nothing once stopped, so the controller and its listener may both call it.
     */
    public synchronized void stop() {
        broadcastManager.unregisterReceiver(updateReceiver);
        if (!running) {
            return;
        }
        running = false;
        positioner.stop();
    }
}
