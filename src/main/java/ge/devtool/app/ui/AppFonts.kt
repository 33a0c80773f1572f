package ge.devtool.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.ui.plugins.StabilityMarker
import app.ui.plugins.getIbmPlexMonoMedium
import app.ui.plugins.getIbmPlexMonoRegular
import org.jetbrains.compose.resources.Font

/** The app's bundled fonts (see FontResources.kt), as a Compose family and as raw bytes. */
object AppFonts {
    private const val FONT_DIR = "composeResources/devtool.composeapp.generated.resources/font/"

    /** The monospace family: regular and medium weights. */
    val mono: FontFamily
        @Composable get() {
            val regular = Font(StabilityMarker.Key.getIbmPlexMonoRegular(), FontWeight.Normal)
            val medium = Font(StabilityMarker.Key.getIbmPlexMonoMedium(), FontWeight.Medium)
            return remember(regular, medium) { FontFamily(regular, medium) }
        }

    /** The bytes of the bundled font file [fileName], or null when it isn't packaged. */
    fun fontBytes(fileName: String): ByteArray? =
        AppFonts::class.java.classLoader.getResourceAsStream(FONT_DIR + fileName)?.use { it.readBytes() }
}
