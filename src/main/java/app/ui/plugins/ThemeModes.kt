package app.ui.plugins

/** Groupings of [AppearanceMode]s that the theme reads. */
object ThemeModes {
    /** The glass modes: their translucent panels sit on a softer, medium-contrast scheme. */
    fun isMediumContrast(mode: AppearanceMode): Boolean =
        mode == AppearanceMode.DARK_BLUE || mode == AppearanceMode.LIGHT_BLUE
}
