/*
 * Acts only on an intent whose action is STOP_ACTION, removing location updates through the SDK's
 * location manager; any other action is ignored.
 */
package es.zaltaren.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.zaltaren.sdk.ZaltarenSdk;

/**
 * The stop action of the positioning notification: positioning stops.
 */
public class ForegroundServiceNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing against the literal means a null action returns false instead of throwing.
        if ("STOP_ACTION".equals(intent.getAction())) {
            ZaltarenSdk.locationManager().removeUpdates();
        }
    }
}
