// Stand-in for the Flutter embedding's FlutterEngine: no Dart VM runs; the engine only carries the
// messenger through which platform code and the Dart side exchange channel messages.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val context: Context) {

    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
