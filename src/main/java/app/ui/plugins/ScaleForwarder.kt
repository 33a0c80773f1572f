/*
 * Wraps a ScaleController as a (Float) -> Unit function forwarding each scale to setScale.
 */
package app.ui.plugins

private class ScaleForwarder(private val controller: ScaleController) : (Float) -> Unit {
    override fun invoke(scale: Float) = controller.setScale(scale)
}
