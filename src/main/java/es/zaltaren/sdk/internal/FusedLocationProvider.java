/*
 * Requests high-accuracy location updates from the Play services fused provider and hands each fix
 * to the shared LocationSensors singleton. start posts the request to the main thread only when
 * Features.useGps is set and the provider is not already running, and stop cancels it. Each fix
 * becomes the last known location and is passed to every registered sensor listener while the
 * LocationSensors lock is held.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

public final class FusedLocationProvider implements com.google.android.gms.location.LocationListener {

    public static final String TAG = "FusedLocationProvider";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    public final Features config;

    public Boolean running = false;

    public FusedLocationProvider(Context context, Features config) {
        this.config = config;
        fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
    }

    public void start() {
        if (running) return;
        if (Features.useGps) {
            running = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Builder(1000L) sets a desired update interval of 1000 ms.
                    LocationRequest locationRequest = (new LocationRequest.Builder(1000L)).setPriority(Priority.PRIORITY_HIGH_ACCURACY).build();
                    // Looper.myLooper() is called inside the runnable posted to the main handler,
                    // so it returns the main looper and callbacks arrive there.
                    fusedClient.requestLocationUpdates(locationRequest, FusedLocationProvider.this, Looper.myLooper());
                }
            });
        }
    }

    public void stop() {
        if (!running) return;
        // Drops a registration posted by start that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        if (fusedClient != null) {
            // Removal matches on the same listener instance that start registered.
            fusedClient.removeLocationUpdates(this);
        }
        running = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationSensors sensors = LocationSensors.INSTANCE;
        synchronized (sensors) {
            sensors.lastKnownLocation = location;
            for (LocationSensors.SensorListener listener : sensors.listeners) {
                listener.onLocation(location);
            }
        }
    }
}
