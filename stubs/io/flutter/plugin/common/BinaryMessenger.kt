// Stand-in for Flutter's BinaryMessenger: the Dart side registers one handler per channel name, and
// each platform call on that channel is delivered to it; a call on a channel nobody listens to is dropped.
package io.flutter.plugin.common

class BinaryMessenger {

    private val dartHandlers = HashMap<String, (method: String, arguments: Any?) -> Unit>()

    fun setDartHandler(channel: String, handler: (method: String, arguments: Any?) -> Unit) {
        dartHandlers[channel] = handler
    }

    fun send(channel: String, method: String, arguments: Any?) {
        dartHandlers[channel]?.invoke(method, arguments)
    }
}
