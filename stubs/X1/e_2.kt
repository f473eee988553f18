// Stand-in for the Flutter embedding's activity (FlutterActivity), which the app imports as X1.e_2.
// It keeps one method-call handler per channel name; the Dart side's calls are delivered to it.
package X1

import E1.l_2
import android.app.Activity
import i2.m_2

open class e_2 : Activity() {
    private val handlers = mutableMapOf<String, (m_2, l_2) -> Unit>()

    fun setMethodCallHandler(channel: String, handler: (m_2, l_2) -> Unit) {
        handlers[channel] = handler
    }

    /** Delivers [call] to the handler of [channel]; with no handler, the call is not implemented. */
    fun invokeMethod(channel: String, call: m_2, result: l_2) {
        handlers[channel]?.invoke(call, result) ?: result.a()
    }
}
