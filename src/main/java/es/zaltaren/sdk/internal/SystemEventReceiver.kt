package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

/**
 * Receives the system's time changes for the observers in listeners; registered while one is
 * started.
 */
internal class SystemEventReceiver(context: Context) : BroadcastReceiver() {
    var listeners: MutableList<TimeSettingsObserver>? = null
    private var registered = false

    interface SystemEventListener {
        fun onTimeSettingsChanged()
    }

    @Synchronized
    fun registerIfNeeded(context: Context) {
        if (registered) return
        val filter = IntentFilter(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        context.registerReceiver(this, filter)
        registered = true
    }

    /**
     * Unregisters once no observer is left.
     */
    @Synchronized
    fun unregisterSystemReceiverIfNeeded(context: Context) {
        if (registered && listeners.isNullOrEmpty()) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        listeners?.toList()?.forEach { it.checkTimeSettings() }
    }
}

/**
 * Watches, for a running request, whether the device's time is set by hand: the listener is
 * told at start and at each time change while it is.
 */
internal class TimeSettingsObserver(val context: Context) {
    var listener: SystemEventReceiver.SystemEventListener? = null
    var receiver: SystemEventReceiver? = null

    fun start() {
        receiver?.registerIfNeeded(context)
        checkTimeSettings()
    }

    fun checkTimeSettings() {
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 0) {
            listener?.onTimeSettingsChanged()
        }
    }
}
