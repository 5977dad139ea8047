/*
 * Turns each received broadcast Intent into one LocationListener.onError call, using the Error
 * carried in the Intent.
 */
package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import es.zaltaren.sdk.location.LocationListener

/**
 * Tells the listener the sensor errors broadcast as es.zaltaren.sdk.utils.error.ACTION_SENSOR_ERROR
 * (extra EXTRA_ERROR).
 */
internal class SensorErrorReceiver(private val listener: LocationListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the extra is ignored, so onError is never called with null.
        val error = intent.getParcelableExtra<es.zaltaren.sdk.error.Error>(EXTRA_ERROR) ?: return
        listener.onError(error)
    }

    companion object {
        /**
         * The sender must put the Error under this exact key, or the receiver drops the broadcast.
         */
        const val EXTRA_ERROR = "es.zaltaren.sdk.utils.error.EXTRA_ERROR"
    }
}
