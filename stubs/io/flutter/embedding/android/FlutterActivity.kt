// Stand-in for the Flutter embedding's activity: on create it makes a FlutterEngine and hands it to
// configureFlutterEngine, where the app registers its channels.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes a new engine on each create, with no cached engine taken from the intent as
        // Flutter's can.
        flutterEngine = FlutterEngine().also(::configureFlutterEngine)
    }

    /**
     * Registers nothing, whereas Flutter's default registers the generated plugins on an engine it
     * created.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
