package es.zaltaren.sdk.location.internal;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import es.zaltaren.sdk.internal.ForegroundNotificationHolder;
import es.zaltaren.sdk.internal.IndoorOutdoorLocationManager;
import es.zaltaren.sdk.internal.LocationUpdatesManager;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;

/**
 * The service positioning runs in, started and bound by the location manager: in the foreground,
 * with the request's notification, when the request asks for it. An indoor request runs in the
 * indoor manager, a global one in the indoor-outdoor manager; the listener hears them.
 */
public class PositioningService extends Service {

    public static final int NOTIFICATION_ID = 191919;

    /**
     * A foreground start asked of the system, and whether the service went to the foreground.
     */
    public static class ForegroundServiceState {
        public boolean foregroundStartRequested;
        public boolean foregroundStarted;
    }

    public static final ForegroundServiceState foregroundServiceState = new ForegroundServiceState();

    public class LocalBinder extends Binder {
        public PositioningService getService() {
            return PositioningService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    public LocationListener locationListener;
    public LocationUpdatesManager indoorLocationManager;
    public IndoorOutdoorLocationManager indoorOutdoorLocationManager;
    private LocationRequest request;

    public static void stopService(Context context) {
        context.stopService(new Intent(context, PositioningService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("es.zaltaren.sdk.EXTRA_USE_FOREGROUND_SERVICE", false)) {
            Notification notification = ForegroundNotificationHolder.notification;
            synchronized (foregroundServiceState) {
                if (notification != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } else {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    foregroundServiceState.foregroundStarted = true;
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts the request; startTimeMillis tags the session.
     */
    public void requestLocationUpdates(LocationRequest request, long startTimeMillis) {
        this.request = request;
        if (request.useGlobalLocation()) {
            indoorOutdoorLocationManager.requestLocationUpdates(request, locationListener, startTimeMillis);
        } else {
            indoorLocationManager.requestLocationUpdates(request, locationListener, false, startTimeMillis, false);
        }
    }

    /**
     * Stops the running request and leaves the foreground.
     */
    public void releaseLocationUpdates() {
        LocationRequest running = request;
        request = null;
        if (running != null) {
            if (running.useGlobalLocation()) {
                indoorOutdoorLocationManager.removeUpdates();
            } else {
                indoorLocationManager.stop();
            }
        }
        synchronized (foregroundServiceState) {
            if (foregroundServiceState.foregroundStarted) {
                stopForeground(true);
                foregroundServiceState.foregroundStarted = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseLocationUpdates();
        super.onDestroy();
    }
}
