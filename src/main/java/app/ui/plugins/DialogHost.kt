package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.SecretStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.TextInput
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
    private const val KEY_SECRET = "license.key"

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
            withContext(Dispatchers.IO) { runCatching { SecretStore.put(KEY_SECRET, key.trim()) } }
                .onFailure { AppLogger.w("DialogHost", "Couldn't keep the license key", it) }
            licensed.value = true
            status.update { it.copy(licensed = true) }
        }
        return refusal
    }

    /** Keeps the trial's days current while the screen is shown, so the trial ends on time. */
    @Composable
    fun Setup() {
        LaunchedEffect(Unit) {
            // An accepted key is kept in the secret store; read back at start, it counts again once the server accepts it.
            withContext(Dispatchers.IO) { SecretStore.get(KEY_SECRET) }?.let { activate(it) }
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
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        // Only the buttons close it: the licensed features stay locked either way.
        Dialog(onDismissRequest = {}) {
            Column(
                Modifier.width(400.dp).clip(shape).background(ConductorChromeTokens.bg1)
                    .border(1.dp, ConductorChromeTokens.borderStrong, shape).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Your trial has ended", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "The ${TrialClock.TRIAL_DAYS}-day trial is over. Enter a license key to keep using the licensed features.",
                    color = ConductorChromeTokens.textDim, fontSize = 12.5.sp, lineHeight = 18.sp,
                )
                TextInput(dialog.key, { dialog.key = it }, Modifier.fillMaxWidth(), placeholder = "License key", mono = true)
                dialog.message?.let { Text(it, color = ConductorChromeTokens.fail, fontSize = 12.5.sp) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    GhostActionButton("Not now", onClick = {
                        dialog.dismissed = true
                        onDismiss()
                    })
                    PrimaryActionButton(
                        if (dialog.checking) "Checking…" else "Activate",
                        enabled = dialog.key.isNotBlank() && !dialog.checking,
                        onClick = {
                            dialog.checking = true
                            scope.launch {
                                dialog.message = activate(dialog.key)
                                dialog.checking = false
                            }
                        },
                    )
                }
            }
        }
    }
}
