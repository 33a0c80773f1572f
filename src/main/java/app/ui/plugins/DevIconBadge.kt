package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.ui.AppFonts

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

/**
 * Draws a "DEV" capsule badge along the bottom of an icon image.
 */
object DevIconBadge {
	// Capsule fill and label text colors.
	private val badgeColor = Color(0xFFCB5C)
	private val textColor = Color(0x0B0C10)

	/** Returns a new buffer with [base]'s pixels plus the badge. */
	fun addBadge(base: BufferedImage): BufferedImage {
		val width = base.width.toDouble()
		val height = base.height.toDouble()
		// ARGB keeps the base icon's alpha, which the SrcAtop composite below relies on.
		val result = BufferedImage(base.width, base.height, BufferedImage.TYPE_INT_ARGB)
		val g = result.createGraphics()
		try {
			g.drawImage(base, 0, 0, null)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
			// SrcAtop composites onto what's already drawn (the base icon),
			// so transparent pixels of the icon stay transparent instead of
			// stamping the badge's bounding rectangle over them.
			g.composite = AlphaComposite.SrcAtop
			// For a 100×100 icon: badge 34 tall at x=5, y=61, 90 wide.
			val badgeSize = height * 0.34
			val badgeX = width * 0.05
			val badgeY = height - badgeSize - height * 0.05
			g.color = badgeColor
			// Arc width and height equal the badge height, so both ends are full semicircles.
			g.fill(RoundRectangle2D.Double(badgeX, badgeY, width - badgeX * 2, badgeSize, badgeSize, badgeSize))
			val font = loadBadgeFont()
			// Center from the glyphs' visual bounds, not their line box.
			val glyphs = font.deriveFont(100f).createGlyphVector(g.fontRenderContext, "DEV")
			val bounds = glyphs.visualBounds
			val glyphHeight = badgeSize * 0.62
			// Scale so the glyphs' visual height is 62% of the badge, e.g. 21.08 px for a 34 px
			// badge.
			val fontSize = glyphHeight / bounds.height
			val transform = AffineTransform()
			// Translate is applied before the scale, so the scaled glyph center lands on the badge
			// center.
			transform.translate(
				width / 2 - fontSize * bounds.centerX,
				badgeY + badgeSize / 2 - fontSize * bounds.centerY
			)
			transform.scale(fontSize, fontSize)
			g.color = textColor
			g.fill(transform.createTransformedShape(glyphs.outline))
		} finally {
			g.dispose()
		}
		return result
	}

	/** Loads the bundled Instrument Sans bold font, falling back to a bold system sans-serif. */
	private fun loadBadgeFont(): Font {
		val fromTheApp = try {
			AppFonts.fontBytes("instrumentsans_bold.ttf")?.let { Font.createFont(Font.TRUETYPE_FONT, ByteArrayInputStream(it)) }
		} catch (expected: Exception) {
			AppLogger.w("DevIconBadge", "Couldn't read the badge font", expected)
			null
		}
		if (fromTheApp == null) AppLogger.w("DevIconBadge", "No badge font, using the system one")
		// The size of 1 never matters, because the size-100 derived font is used for measuring.
		return fromTheApp ?: Font("SansSerif", Font.BOLD, 1)
	}
}
