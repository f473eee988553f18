// Stand-in for Flutter's method call: the method name and its arguments.
package io.flutter.plugin.common

/**
 * argument gives null for non-map arguments here, where Flutter's also reads a JSONObject and
 * throws otherwise.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key], or null where there is none or the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
