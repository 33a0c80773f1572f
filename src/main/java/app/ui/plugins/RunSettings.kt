package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.Toggle

@Composable
internal fun RunSettings() {
    PageHeader(
        title = "Runs",
        subtitle = "How flows, scenarios and chains run in the app",
    )

    val runs = RunSettingsStore.uiState().collectAsState()

    WaitTimeoutSetting(timeoutMs = runs.value.waitTimeoutMs)

    DetailRow(
        label = "Print visible elements on failure",
        value =
            "When a step fails, the run console lists the texts, ids and accessibility " +
                "labels on the screen, so you can see whether the expected screen was showing.",
    ) {
        TrailingControl {
            Toggle(enabled = runs.value.printElementsOnFailure, onChange = RunSettingsStore::setPrintElementsOnFailure)
        }
    }

    HDivider()
}

/**
 * Preset wait timeouts in ms offered on the picker. The "Custom" stop starts selected when the
 * saved value is none of them.
 */
private val timeoutOptions = listOf(5_000L, 10_000L, 20_000L, 30_000L)

/**
 * Picker for how long a step waits for elements: one of the presets, or the Custom stop (`-1`)
 * which shows the slider. The slider starts shown when the saved value is none of the presets.
 */
@Composable
private fun WaitTimeoutSetting(timeoutMs: Long?) {
    // A null timeout means the store default, 10s, so presets and the slider treat it as 10_000.
    val value = timeoutMs ?: 10_000
    val isCustom = value !in timeoutOptions
    // Remembered once, so a later store change that lands on or off a preset doesn't toggle the
    // slider. Only select and Reset change it.
    var sliderShown by remember { mutableStateOf(isCustom) }

    DetailRow(
        label = "Wait for elements",
        value =
            "How long a step keeps looking for an element (tap, assertVisible, waitFor) before " +
                "it fails. A step's own timeout still wins.",
        pill = if (timeoutMs == null) "default" else null,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            fun select(ms: Long) {
                // -1 is the Custom stop. Picking it only shows the slider and writes nothing, so
                // the saved timeout stays as it was until the slider moves.
                sliderShown = ms == -1L
                if (ms != -1L) {
                    // A 10s pick is stored as null, which keeps the setting on the default and
                    // shows the "default" hint.
                    RunSettingsStore.setWaitTimeout(storedWaitTimeout(ms))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // While the slider is shown, Custom stays highlighted even when the value equals a
                // preset.
                SegmentedControl(
                    options = timeoutOptions + -1L,
                    selected = if (sliderShown) -1L else value,
                    onSelect = ::select,
                    label = { ms -> if (ms == -1L) "Custom" else "${ms / 1000}s" },
                )
            }

            if (sliderShown) {
                CustomWaitSlider(
                    timeoutMs = value,
                    onReset = { sliderShown = false },
                )
            }
        }
    }
}

/** Slider for a custom wait timeout in ms, with its value and a Reset back to the default. */
@Composable
private fun CustomWaitSlider(timeoutMs: Long, onReset: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        fun changeTo(ms: Float) {
            // Snapping happens before storing, e.g. 11_730f becomes 11_500, and 10_000f becomes
            // null.
            RunSettingsStore.setWaitTimeout(storedWaitTimeout(snapWaitTimeout(ms)))
        }

        // This range matches the bounds snapWaitTimeout clamps to.
        SliderRow(
            value = timeoutMs.toFloat(),
            range = 500f..60_000f,
            onChange = ::changeTo,
            label = "Wait for elements",
            modifier = Modifier.weight(1f),
        )
        Text(
            text = formatWaitTimeout(timeoutMs),
            color = ConductorChromeTokens.text,
            fontSize = 12.sp,
            fontFamily = AppFonts.mono,
            modifier = Modifier.width(48.dp),
        )
        // Clearing to null restores the 10s default, and hiding the slider brings back the 10s
        // preset selection.
        GhostActionButton(
            label = "Reset",
            onClick = {
                RunSettingsStore.setWaitTimeout(null)
                onReset()
            },
        )
    }
}

/** Quantizes a slider value in ms to 500ms steps within 0.5s..60s. */
fun snapWaitTimeout(ms: Float): Long = ((ms / 500f).toLong() * 500L).coerceIn(500L, 60_000L)

/** 10s is the store's null meaning, so it writes back as null. */
fun storedWaitTimeout(ms: Long): Long? = ms.takeIf { it != 10_000L }

/** Formats ms as seconds with at most one decimal, e.g. "10s" or "11.5s". */
fun formatWaitTimeout(ms: Long): String =
    if (ms % 1000 == 0L) "${ms / 1000}s" else "${ms / 1000}.${ms % 1000 / 100}s"
