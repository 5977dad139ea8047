package es.zaltaren.sdk.internal

/**
 * Options of the SDK that apps don't set: debug logs, indoor priority over GPS, and the extra data
 * sent with each realtime upload.
 */
internal class InternalOptions(
    private val saveDebugLogs: Boolean = false,
    private val prioritizeIndoorOverGps: Boolean = false,
    private val realtimeVolatileData: Map<String, String> = emptyMap()
) {
    fun saveDebugLogs() = saveDebugLogs

    fun hasToPrioritizeIndoorOverGps() = prioritizeIndoorOverGps

    fun realtimeVolatileData() = realtimeVolatileData
}
