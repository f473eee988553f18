// Stand-in for the Flutter embedding's method call (MethodCall), which the app imports as i2.m_2.
package i2

class m_2(
    /** The method name. */
    @JvmField val a: String,
    /** The arguments, a map for named arguments. */
    @JvmField val b: Any?,
) {
    /** The argument under [key], or null where there is none or the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = (b as? Map<*, *>)?.get(key) as T?
}
