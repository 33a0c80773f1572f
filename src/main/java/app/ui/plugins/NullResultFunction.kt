/*
 * Function object that ignores its argument and always returns null.
 */
package app.ui.plugins

private object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
