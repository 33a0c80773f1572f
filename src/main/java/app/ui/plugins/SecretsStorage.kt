/*
 * Shows a settings row for the encrypted secrets store, telling where its master key is kept or
 * warning when the store can't be opened, and offers a confirmed reset only in the warning case.
 * Store status is read on the IO dispatcher inside an effect keyed on a counter. A confirmed reset
 * also runs on IO, records a short result text and then bumps that counter, so the status is read
 * again and the row redraws from fresh state.
 */
package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import ge.devtool.app.storage.SecretStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.uiId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built once, when this file's top-level values are first initialized, so the DebugBuild check
 * happens then and not each time the dialog opens.
 */
private val resetMessage = buildString {
    append("Moves the encrypted secrets file and its key aside and starts with an ")
    append("empty store. Enter again afterwards: the license key, secret param values ")
    append("and test-management tokens. ")
    if (DebugBuild.isDebug()) {
        append("The MCP token and the iOS in-app SDK pairing token are created anew, ")
        append("so update your AI clients' config and relaunch iOS apps. ")
    } else {
        append("The MCP token is created anew, so update your AI clients' config. ")
    }
    append("Restart Dev Scenario after the reset.")
}

/** Where the secret store keeps its master key. */
private fun describeKeyLocation(backend: String?): String = when (backend) {
    "file" -> "a key file"
    "dpapi" -> "Windows DPAPI"
    "keychain" -> "macOS Keychain"
    "secret-service" -> "Secret Service"
    // The caller passes status?.backend, so null also shows while the first status load is still
    // running; unknown backend names are shown as they are.
    null -> "…"
    else -> backend
}

@Composable
internal fun SecretsStorage() {
    val scope = rememberCoroutineScope()
    // Stays null until the first load finishes, and while it is null the row shows the normal text
    // with "…" as the key location.
    var status by remember { mutableStateOf<SecretsStatus?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    var confirmReset by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }

    // Keyed on reloadKey, so it runs once on first composition and again after each reset.
    LaunchedEffect(reloadKey) {
        status = withContext(Dispatchers.IO) {
            SecretsStatus(
                SecretStore.backend(), SecretStore.canOpen(),
            )
        }
    }

    // Only an explicit false counts as broken; a status that hasn't loaded yet doesn't, so the
    // warning and reset button never appear before the check completes.
    val broken = status?.canOpen == false
    LabeledRow(
        "Stored secrets",
        sub = if (broken) {
            "Saved tokens and keys can't be opened, and new ones won't be saved. " +
                "Restart Dev Scenario first; if this stays, reset."
        } else {
            "Tokens and keys, encrypted on this computer. Key kept in " +
                "${describeKeyLocation(status?.backend)}."
        },
        subColor = if (broken) ConductorChromeTokens.warn else ConductorChromeTokens.textMuted,
        leadingIcon = if (broken) WarningIconLambda.INSTANCE.warningIconLambda as @Composable () -> Unit else null,
        action = {
            result?.let {
                // The result text survives the reload, so the outcome stays visible after the
                // status is re-read.
                Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, maxLines = 1)
            }
                // Only offered when something is wrong.
                if (broken) GhostActionButton(
                    "Reset secrets",
                ) { confirmReset = true }
        },
    )

    if (confirmReset) {
        ConfirmDialog(
            title = "Reset stored secrets?",
            message = resetMessage,
            confirmLabel = "Reset",
            onConfirm = {
                confirmReset = false
                scope.launch {
                    val ok =
                        withContext(Dispatchers.IO) { SecretStore.resetAll() }
                    // A false result from resetAll picks the failure text.
                    result = if (ok) "Reset; restart to finish"
                    else "Some files couldn't be moved; see the log"
                    // Bumping reloadKey restarts the LaunchedEffect keyed on it, so status is re-read
                    // after the reset and the row reflects the new store.
                    reloadKey++
                }
            },
            onDismiss = { confirmReset = false },
            modifier = Modifier.uiId("settings.storage.secrets.reset"),
        )
    }
}
