package app.ui.plugins

import kotlinx.serialization.Serializable

/**
 * The window's theme. The appearance page shows every mode but SYSTEM as a card; the names in
 * brackets are the cards' labels.
 */
@Serializable
enum class AppearanceMode {
    /** Follows the platform's light or dark setting. */
    SYSTEM,

    /** "Dark". */
    DARK,

    /** "Light". */
    LIGHT,

    /** "Dark glass": dark, with translucent glass panels. */
    DARK_BLUE,

    /** "Liquid glass": light, with translucent glass panels. */
    LIGHT_BLUE,

    /** "Track night": dark high contrast, yellow accent. */
    DARK_NEUTRAL,

    /** "Track day": light high contrast, yellow accent. */
    LIGHT_WARM,
}
