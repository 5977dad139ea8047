// Stand-in for Flutter's MethodChannel: invokeMethod delivers (method, arguments) to what the Dart side
// registered for this channel's name on the messenger. Like Flutter's, it must be called on the main thread.
package io.flutter.plugin.common

import android.os.Looper

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun invokeMethod(method: String, arguments: Any?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "MethodChannel#invokeMethod must run on the main thread" }
        messenger.send(name, method, arguments)
    }
}
