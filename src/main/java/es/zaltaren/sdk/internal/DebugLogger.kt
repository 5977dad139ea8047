package es.zaltaren.sdk.internal

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves the positioner's debug events (option saveDebugLogs): each one goes to logcat and is
 * appended, with its time, to files/zaltaren_debug_logs/session.log; a reset empties the file.
 */
internal class DebugLogger(
    private val file: File = File(File(SdkState.appContext.filesDir, "zaltaren_debug_logs"), "session.log")
) : Logger {
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    override fun onReset() {
        file.delete()
    }

    override fun onBuildingUploadRequested(requestId: Long, buildingIdentifierToUpload: String) {
        onMessage("building $buildingIdentifierToUpload requested at $requestId")
    }

    @Synchronized
    override fun onMessage(message: String) {
        Log.d("ZaltarenDebug", message)
        file.parentFile?.mkdirs()
        file.appendText(timeFormat.format(Date()) + " " + message + "\n")
    }
}
