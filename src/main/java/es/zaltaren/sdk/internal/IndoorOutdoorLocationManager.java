package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LegacyZaltarenLocationService;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

/**
 * Runs global (indoor and outdoor) positioning for PositioningService: a LegacyZaltarenLocationService
 * whose broadcasts the controller turns into calls that reach the app's listener through
 * StatusForwardingListener and LocationCallbackAdapter. When no location has come
 * LOCATIONS_TIMEOUT_MS after the start (and no error or stop cleared the timer), the listener hears
 * GLOBAL_LOCATION_NOT_FOUND.
 */
public class IndoorOutdoorLocationManager implements LocationListener {
    public static final long LOCATIONS_TIMEOUT_MS = 30000;

    public final Context context;
    public final LocationServiceController locationServiceController = new LocationServiceController();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last location given to the listener; 0 when none since the last start.
     */
    public long lastUpdateTime;
    public long locationsTimerStart;
    public LocationListener listener;

    public final Runnable locationsTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (IndoorOutdoorLocationManager.this) {
                if (locationsTimerStart == 0L || lastUpdateTime >= locationsTimerStart) {
                    return;
                }
                locationsTimerStart = 0L;
            }
            listener.onStatusChanged(LocationStatus.GLOBAL_LOCATION_NOT_FOUND);
        }
    };

    public IndoorOutdoorLocationManager(Context context) {
        this.context = context;
        locationServiceController.context = context;
        locationServiceController.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Replaces any running request. Runs on the main thread, where the positioner schedules its
     * work.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, LocationListener listener, long startTime) {
        removeUpdates();
        this.listener = listener;
        LocationServiceController controller = locationServiceController;
        controller.listener = new StatusForwardingListener(controller, new LocationCallbackAdapter(this, this));
        controller.localBroadcastManager.registerReceiver(controller.commandReceiver,
                new IntentFilter(LegacyZaltarenLocationService.ACTION));
        controller.locationService = new LegacyZaltarenLocationService(context);
        lastUpdateTime = 0L;
        locationsTimerStart = System.currentTimeMillis();
        handler.postDelayed(locationsTimeoutRunnable, LOCATIONS_TIMEOUT_MS);
        controller.locationService.start(request, startTime);
    }

    /**
     * Stops the running request, if any; the listener hears STOPPED.
     */
    public synchronized void removeUpdates() {
        if (locationServiceController.isRunning()) {
            locationServiceController.stop();
        }
        handler.removeCallbacks(locationsTimeoutRunnable);
        locationsTimerStart = 0L;
        lastUpdateTime = 0L;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            lastUpdateTime = System.currentTimeMillis();
        }
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(LocationStatus status) {
        listener.onStatusChanged(status);
    }

    @Override
    public void onError(Error error) {
        listener.onError(error);
    }
}
