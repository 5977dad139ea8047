/*
 * Registers this object for GPS fixes from the platform LocationManager and hands each fix to the
 * shared LocationSensors singleton. start posts the registration to the main thread only when
 * Features.useGps is set and the provider is not already running, and stop removes it again. Each
 * fix is stored as the last known location and passed to every registered sensor listener while
 * the LocationSensors lock is held.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class AndroidLocationProvider implements LocationListener {

    public static final String TAG = AndroidLocationProvider.class.getSimpleName();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LocationManager locationManager;
    public final Features config;
    public Boolean running = false;

    public AndroidLocationProvider(Context context, Features config) {
        this.config = config;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        // running is set before the registration is posted, so a second start that comes before
        // the posted runnable runs still returns here.
        if (running) return;
        // With GPS off, running stays false, so a later stop returns at once.
        if (Features.useGps) {
            running = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the
                    // provider yields. Running on the main handler gives the call the main looper
                    // it needs, and the callbacks arrive on that looper.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 0f, AndroidLocationProvider.this);
                }
            });
        }
    }

    public void stop() {
        if (!running) return;
        // Drops a registration posted by start that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        running = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationSensors sensors = LocationSensors.INSTANCE;
        // Listeners are called inside the lock, so a slow listener holds up any other thread that
        // synchronizes on LocationSensors.
        synchronized (sensors) {
            sensors.lastKnownLocation = location;
            for (LocationSensors.SensorListener listener : sensors.listeners) {
                listener.onLocation(location);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
