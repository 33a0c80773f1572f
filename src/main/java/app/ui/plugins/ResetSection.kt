/*
 * Builds a panel of reset rows: an Apply button per preset, then a Reset all row; each click runs
 * ResetPresets work on the IO dispatcher and stores its returned message in one shared status.
 */
@file:JvmName("ResetSection")

package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import ge.devtool.app.ui.chrome.GhostActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One row per reset preset with an Apply action, plus a row that resets everything. */
@Composable
fun ResetPanel() {
    // Jobs launched from this scope are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Null until an action finishes; whichever action finishes last sets the text.
    var status by remember { mutableStateOf<String?>(null) }

    for (preset in ResetPresets.all()) {
        DetailRow(
            label = preset.label,
            content = {
                GhostActionButton("Apply", onClick = {
                    scope.launch(Dispatchers.IO) { status = ResetPresets.apply(preset) }
                })
            },
        )
    }

    // Shows the latest status in place of the default description.
    DetailRow(
        label = "Reset all",
        value = status ?: "Real license and real gates. Removes the policy file a preset wrote.",
        content = {
            GhostActionButton("Reset", onClick = {
                scope.launch(Dispatchers.IO) { status = ResetPresets.reset() }
            })
        },
    )
}
