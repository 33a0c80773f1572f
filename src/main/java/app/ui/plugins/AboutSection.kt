/*
 * Draws the License page. It reads the entitlements flow from DialogHost to pick the status text
 * and pill, shows this install's machine id, and keeps the key being typed in a remembered
 * LicenseDialogState. Activate launches DialogHost.activate in the page's coroutine scope, and any
 * text it returns is shown under the key field.
 */
@file:JvmName("AboutSection")

package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.launch

/**
 * License: the license or trial in force, and a key field that asks the license server
 * ([DialogHost.activate]); only an accepted key changes what is in force.
 */
@Composable
fun AboutContent() {
    // collectAsState recomposes the page each time the entitlements flow emits, so the status row
    // follows an accepted key without extra wiring.
    val current by DialogHost.entitlements().collectAsState()
    // remember keeps the typed key, the checking flag and the last message across recompositions;
    // they are dropped when the page leaves composition.
    val entry = remember { LicenseDialogState() }
    val scope = rememberCoroutineScope()
    // Read once while the page stays composed; a null id shows the fallback text in the Machine ID
    // row.
    val machineId = remember { ConsoleIdProvider.currentId() }

    PageHeader("License", "Your license key and trial")
    DetailRow(
        label = "Status",
        value = when {
            // licensed is tested before onTrial, so a licensed install reads as licensed even when
            // the trial flags are also set; the pill below uses the same order.
            current.licensed -> "A license key is active on this computer."
            current.onTrial -> "Trial: ${current.trialDaysLeft} of ${TrialClock.TRIAL_DAYS} days left."
            else -> "The trial has ended. Enter a license key to keep using the licensed features."
        },
        pill = if (current.licensed) "licensed" else if (current.onTrial) "trial" else "locked",
    ) {}
    DetailRow(label = "Machine ID", value = "This install's id; it goes to the license server with the key.") {
        SelectionContainer { Text(machineId ?: "Couldn't be kept", color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono) }
    }
    DetailRow(label = "License key", value = "Checked with the license server when you activate it.") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                TextInput(entry.key, { entry.key = it }, Modifier.weight(1f).uiId("settings.license.key"), placeholder = "License key", mono = true)
                // A blank key or a check in flight disables the button, and checking is set before
                // the launch, so one click starts at most one activate call at a time.
                PrimaryActionButton(
                    if (entry.checking) "Checking…" else "Activate",
                    enabled = entry.key.isNotBlank() && !entry.checking,
                    onClick = {
                        entry.checking = true
                        scope.launch {
                            // Whatever activate returns replaces the previous message; checking
                            // goes back to false only after it returns.
                            entry.message = DialogHost.activate(entry.key)
                            entry.checking = false
                        }
                    },
                )
            }
            // Any non-null message is drawn in the failure colour; a null message shows nothing.
            entry.message?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.sp) }
        }
    }
}
