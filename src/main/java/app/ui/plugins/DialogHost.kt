package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The license and the trial the window listens to, and the dialog shown once the trial has run
 * out. A key counts only when the license server accepts it ([LicenseServer]).
 */
object DialogHost {
    private const val REFRESH_MS = 60_000L
    private val trial by lazy {
        TrialClock(File(AppPaths.dataDir, "trial.json"), Preferences.userRoot().node("ge/devtool/app"))
    }
    private val licensed = MutableStateFlow(false)
    private val status by lazy { MutableStateFlow(Entitlements(licensed.value, trial.daysLeft())) }

    /** The license in force; a new value each time it changes. */
    fun projectEvents(): Flow<Boolean> = licensed.asStateFlow()

    fun entitlements(): StateFlow<Entitlements> = status.asStateFlow()

    /** Whether the app runs on its trial. */
    fun trialState(): Flow<Boolean> = status.map { it.onTrial }.distinctUntilChanged()

    /** Checks [key] with the license server; null when it was accepted, else why not. */
    suspend fun activate(key: String): String? {
        val refusal = withContext(Dispatchers.IO) { LicenseServer.check(key.trim()) }
        if (refusal == null) {
            licensed.value = true
            status.update { it.copy(licensed = true) }
        }
        return refusal
    }

    /** Keeps the trial's days current while the screen is shown, so the trial ends on time. */
    @Composable
    fun Setup() {
        LaunchedEffect(Unit) {
            while (true) {
                val days = withContext(Dispatchers.IO) { trial.daysLeft() }
                status.update { it.copy(trialDaysLeft = days) }
                delay(REFRESH_MS)
            }
        }
    }

    /** Whether the "trial has ended" dialog shows, and the state to hand to [Dialog]. */
    @Composable
    fun rememberDialogState(): Pair<Boolean, LicenseDialogState> {
        val current by entitlements().collectAsState()
        val dialog = remember { LicenseDialogState() }
        return (current.locked && !dialog.dismissed) to dialog
    }

    /** The dialog: enter a key, or put it away with [onDismiss]. */
    @Composable
    fun Dialog(dialogObject: Any, onDismiss: () -> Unit) {
        val dialog = dialogObject as LicenseDialogState
        val scope = rememberCoroutineScope()
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Your trial has ended") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("The ${TrialClock.TRIAL_DAYS}-day trial is over. Enter a license key to keep using Dev Scenario's licensed features.")
                    OutlinedTextField(
                        value = dialog.key,
                        onValueChange = { dialog.key = it },
                        label = { Text("License key") },
                        singleLine = true,
                    )
                    dialog.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = dialog.key.isNotBlank() && !dialog.checking,
                    onClick = {
                        dialog.checking = true
                        scope.launch {
                            dialog.message = activate(dialog.key)
                            dialog.checking = false
                        }
                    },
                ) { Text(if (dialog.checking) "Checking…" else "Activate") }
            },
            dismissButton = {
                TextButton(onClick = {
                    dialog.dismissed = true
                    onDismiss()
                }) { Text("Not now") }
            },
        )
    }
}
