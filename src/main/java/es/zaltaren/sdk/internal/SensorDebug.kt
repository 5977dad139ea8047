package es.zaltaren.sdk.internal

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Where the scanners broadcast their raw scans for debugging: the SDK's local broadcaster while
 * debug logs are saved, none otherwise.
 */
internal object SensorDebug {
    val broadcaster: LocalBroadcastManager?
        get() = if (SdkState.options.saveDebugLogs()) SdkState.broadcaster else null
}
