/*
 * Gives each plugin page in the navigation its own solid glyph. Triangles differ by turn and fill:
 * 0 puts a corner at 3 o'clock.
 */
package ge.devtool.app.ui.chrome

/** Icons of the plugin pages in the navigation. */
object NavIcons {
    val accessibility = IconDef("accessibility", Glyphs.star(5))
    /**
     * A turn of 180 puts a corner at 9 o'clock, so this triangle points left.
     */
    val deepLinks = IconDef("deepLinks", Glyphs.polygon(3, 180f))
    val testCases = IconDef("testCases", Glyphs.polygon(4, hollow = true))
    /**
     * A turn of 90 puts a corner at 6 o'clock, since y grows downward.
     */
    val firebase = IconDef("firebase", Glyphs.polygon(3, 90f, hollow = true))
    val network = IconDef("network", Glyphs.halfDisc(90f))
    val migration = IconDef("migration", Glyphs.polygon(3, 0f, hollow = true))
    val mcp = IconDef("mcp", Glyphs.hourglass)
}
