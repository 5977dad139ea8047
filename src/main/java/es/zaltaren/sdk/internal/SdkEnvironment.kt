package es.zaltaren.sdk.internal

import android.os.Handler

/**
 * What the SDK tells about its host: the User-Agent prefix (the app's package), and the main
 * thread's handler.
 */
internal object SdkEnvironment {
    var userAgentPrefix: String = ""

    val mainHandler: Handler
        get() = SdkState.mainHandler
}
