// Stand-in for Flutter's binary messenger. No messages are encoded: it keeps one method-call handler
// per channel name and delivers the Dart side's calls to it.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Delivers [call] to the handler of [channel]; with no handler, the call is not implemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // An exception thrown by the handler reaches the caller here, whereas Flutter's method
        // channel catches it and answers the Dart side with an error.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
