package es.zaltaren.sdk.internal

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.telephony.PhoneStateListener
import java.util.Timer
import java.util.TimerTask

/**
 * Watches the device's location mode and tells callback each change. ServerDispatcher.start
 * starts it (a CheckTask on timer, a ConnectivityReceiver, one ConnectivityCheck);
 * SensorStatusMonitor.stop releases them.
 */
class ProviderMonitor(@JvmField val context: Context, @JvmField var callback: Listener?) {

    fun interface Listener {
        fun onProviderChanged(accuracy: LocationAccuracy)
    }

    @JvmField var started = false
    @JvmField var timer: Timer? = null
    @JvmField var receiver: BroadcastReceiver? = null
    @JvmField var phoneStateListener: PhoneStateListener? = null
    @JvmField var networkState: NetworkInfo.State = NetworkInfo.State.UNKNOWN
    private var accuracy: LocationAccuracy? = null

    /**
     * Tells the callback the location mode when it differs from the last one told.
     */
    @Synchronized
    fun check() {
        val current = ZaltarenUtils.getLocationAccuracy(context)
        if (current != accuracy) {
            accuracy = current
            callback?.onProviderChanged(current)
        }
    }

    inner class CheckTask : TimerTask() {
        override fun run() = check()
    }
}

/**
 * Re-checks the location mode when the device's location settings change, and tells the monitor's
 * SensorStatusMonitor when Bluetooth is switched on or off.
 */
class ConnectivityReceiver(private val monitor: ProviderMonitor, private val locationAction: String) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == locationAction) {
            monitor.check()
        } else if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                (monitor.callback as SensorStatusMonitor).setBleEnabled(state == BluetoothAdapter.STATE_ON)
            }
        }
    }
}

/**
 * One check of the location mode, posted when monitoring starts.
 */
class ConnectivityCheck(private val monitor: ProviderMonitor) : Runnable {
    override fun run() = monitor.check()
}
