/*
 * Takes broadcasts that carry an SDK Location parcel under a fixed extra key and forwards each
 * location to the listener given at construction.
 */
package es.zaltaren.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.model.location.Location;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = LocationBroadcastReceiver.class.getSimpleName();

    public LocationListener listener;

    public LocationBroadcastReceiver(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent that is null, has no extras or has no parcel under that key is dropped without
        // any callback.
        if (intent == null) return;
        Bundle b = intent.getExtras();
        if(b == null) return;

        Location location = b.getParcelable("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION");
        if(location == null) return;

        listener.onLocationChanged(location);
    }


}
