package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import javax.swing.JComponent

/**
 * Native macOS trackpad pinch/zoom through the legacy com.apple.eawt GestureUtilities API.
 * Every call is reflective, through a dynamic Proxy; a failure is logged as a warning,
 * never thrown.
 */
object TrackpadPinch {
  /** Listen for trackpad pinches on [component] and pass each magnification to [onPinch].
   * Does nothing outside macOS. */
  fun installPinchListener(component: JComponent, onPinch: (Double) -> Unit) {
    // A missing os.name reads as empty, so the listener is skipped.
    if (!(System.getProperty("os.name") ?: "").startsWith("Mac")) return
    runCatching {
      val listenerCls = Class.forName("com.apple.eawt.event.MagnificationListener")
      val getMagnification = Class.forName("com.apple.eawt.event.MagnificationEvent").getMethod("getMagnification")
      // Proxy routes equals, hashCode and toString through this handler too; dispatchProxyCall
      // answers them, since a null hashCode would fail unboxing.
      val proxy = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), arrayOf(listenerCls)) { proxy, method, args ->
        dispatchProxyCall(onPinch, getMagnification, proxy, method, args)
      }
      Class.forName("com.apple.eawt.event.GestureUtilities")
        .getMethod("addGestureListenerTo", JComponent::class.java, Class.forName("com.apple.eawt.event.GestureListener"))
        .invoke(null, component, proxy)
    }.onFailure { AppLogger.w("TrackpadPinch", "No trackpad pinch: ${it.javaClass.simpleName}", it) }
  }

  private fun dispatchProxyCall(
    onPinch: (Double) -> Unit,
    getMagnification: Method,
    proxy: Any,
    method: Method,
    args: Array<Any?>?,
  ): Any? =
    when (method.name) {
      "magnify" -> {
        // Method.invoke boxes the primitive magnification, hence the Double cast; magnify gets the
        // event as its only argument.
        onPinch(getMagnification.invoke(args!![0]) as Double)
        null
      }
      "equals" -> proxy === args?.firstOrNull()
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "TrackpadPinch"
      else -> null // other listener callbacks: ignore
    }
}
