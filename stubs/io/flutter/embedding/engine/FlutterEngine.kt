// Stand-in for the Flutter engine: it holds only the Dart executor, the way to the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Unlike Flutter's engine, it needs no Context and starts no Dart runtime.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
