// Stand-in for the Flutter engine's Dart executor, which is the messenger to the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    /**
     * Returns the executor itself, where Flutter's returns a separate messenger wrapping it.
     */
    val binaryMessenger: BinaryMessenger get() = this
}
