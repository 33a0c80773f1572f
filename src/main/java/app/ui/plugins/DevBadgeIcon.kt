package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import kotlin.math.roundToInt

/**
 * Loads the bundled DevTool logo as an AWT image for the OS taskbar or Dock.
 * Dev builds draw a badge on the icon; other builds use it as-is.
 */
internal object DevBadgeIcon {

    /** Cached app icon, or null if it can't be loaded. */
    val appIcon: java.awt.image.BufferedImage? by lazy { loadBadgedIcon(AppFlavor.isDev()) }

    /**
     * Load the packaged logo. [withBadge] draws the dev badge.
     * [badge] is the drawing function, and [shrink] shrinks the finished
     * icon's content; the default shrinks only on macOS.
     */
    fun loadBadgedIcon(
        withBadge: Boolean,
        badge: (java.awt.image.BufferedImage) -> java.awt.image.BufferedImage = DevIconBadge::addBadge,
        shrink: Boolean = isMacOs(System.getProperty("os.name"))
    ): java.awt.image.BufferedImage? {
        val stream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("devtool_logo.png") ?: return null
        // ImageIO.read returns null for data it can't decode, making the whole result null; use
        // closes the stream either way.
        return stream.use { javax.imageio.ImageIO.read(it) }?.let {
            // The badge is drawn before shrinking so it scales down with the logo.
            val branded = if (withBadge) applyBadgeSafely(it, badge) else it
            if (shrink) shrinkImage(branded) else branded
        }
    }

    /**
     * Draw the dev badge; if that fails, log it and fall back to the
     * unbadged logo.
     */
    private fun applyBadgeSafely(
        logo: java.awt.image.BufferedImage,
        badge: (java.awt.image.BufferedImage) -> java.awt.image.BufferedImage
    ): java.awt.image.BufferedImage {
        return try {
            badge(logo)
        } catch (t: Throwable) {
            ge.devtool.app.storage.AppLogger.w("AppIcon", "Couldn't draw the dev badge", t)
            logo
        }
    }

    /** True when [osName] names macOS. */
    fun isMacOs(osName: String?): Boolean =
        (osName.orEmpty()).contains("mac", ignoreCase = true)

    /**
     * Scale the icon's content to ~80.5%, centered on the full-size
     * canvas. Keeps the image's own dimensions and leaves a transparent
     * margin around the content.
     */
    fun shrinkImage(src: java.awt.image.BufferedImage): java.awt.image.BufferedImage {
        // 0.8046875 is exactly 103/128; a 1024×1024 icon draws its content at 824×824 with a
        // 100-pixel margin on each side.
        val scale = 0.8046875f
        val scaledW = (src.width * scale).roundToInt()
        val scaledH = (src.height * scale).roundToInt()
        val out = java.awt.image.BufferedImage(
            src.width, src.height, java.awt.image.BufferedImage.TYPE_INT_ARGB
        )
        val g = out.createGraphics()
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_INTERPOLATION,
            java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC
        )
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_RENDERING,
            java.awt.RenderingHints.VALUE_RENDER_QUALITY
        )
        g.drawImage(
            src,
            (src.width - scaledW) / 2,
            (src.height - scaledH) / 2,
            scaledW,
            scaledH,
            null
        )
        g.dispose()
        return out
    }
}
