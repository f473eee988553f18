// Stand-in for the Flutter embedding's method call result (MethodChannel.Result), which the app
// imports as E1.l_2.
package E1

interface l_2 {
    /** The method is not implemented. */
    fun a()

    /** The call failed. */
    fun b(code: String, message: String?, details: Any?)

    /** The call succeeded with [value]. */
    fun c(value: Any?)
}
