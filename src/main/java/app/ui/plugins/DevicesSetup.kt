package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.Toggle
import ge.devtool.app.util.ProcessRunner

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A failing save is caught here and not thrown back into the store.
 */
private val teamIdStore =
  TeamIdStore<String>(writeTarget = { id -> runCatching { TeamIdRepository.save(id) } })

/** Keeps only letters and digits, upper-cased, at most 10 of them. */
private val teamIdTransformation = InputTransformation {
  val current = toString()
  // Filtering happens before take(10), so dropped characters do not count toward the limit:
  // "ab-cd-12" becomes "ABCD12".
  val filtered =
    current
      .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
      .uppercase()
      .take(10)
  if (filtered != current) {
    // When filtering leaves exactly the pre-edit text, as with a lone "-" typed into "AB12", the
    // edit is reverted rather than rewritten, so the field's value does not change.
    if (filtered == originalText.toString()) revertAllChanges()
    else replace(0, length, filtered)
  }
}

/** Device setup settings: the ADB path, iOS setup and aids for testing. */
@Composable
internal fun DevicesSetupScreen(devices: List<ConnectedDevice>) {
  CaptionLabel(label = "Android")
  AdbPathSection()
  // The iOS sections appear only in debug builds.
  if (DebugBuild.isDebug()) {
    CaptionLabel(label = "iOS")
    // Only simulators are counted; physical iOS devices are left out.
    IosSimulatorSection(devices.count { it.platform == DevicePlatform.IOS && !it.isPhysicalIos })
    AppleTeamIdSection()
    IphoneNetworkSettings()
  }

  // General developer aids.
  CaptionLabel(label = "While testing")
  DisableAnimationsSection()
  KeepAwakeSection()
}

/** The keep-awake switch, backed by [SleepInhibitor]. */
@Composable
private fun KeepAwakeSection() {
  val state by AppearanceStore.state().collectAsState()
  DetailRow("Keep computer awake", "Stops sleep while the app is open.") {
    Toggle(enabled = state.enabled, onChange = { on ->
      AppearanceStore.setKeepAwake(on)
      if (on) SleepInhibitor.start() else SleepInhibitor.stop()
    })
  }
}

/** Switch that zeroes the Android animation scales during runs. */
@Composable
private fun DisableAnimationsSection() {
  val state by AnimationScaleStore.animationsState.collectAsState()
  DetailRow(
    "Disable animations",
    "Android: runs set the animation scales to 0, and put them back after.",
  ) {
    Toggle(enabled = state.disabled, onChange = { on ->
      AnimationScaleStore.setDisabled(on)
    })
  }
}

/** Shows the resolved `adb` path, with a button to detect it again. */
@Composable
private fun AdbPathSection() {
  var adbPath by remember { mutableStateOf<String?>(null) }
  var adbChecked by remember { mutableStateOf(false) }
  var detecting by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  /** Re-checks the path off the UI thread. */
  fun detect() {
    // A second press while a check is running is ignored; detecting is reset in finally, so a
    // failing resolve cannot leave it stuck.
    if (detecting) return
    detecting = true
    scope.launch {
      try {
        adbPath =
          withContext(Dispatchers.IO) {
            // Only the manual detect clears the runner's cache before resolving; the automatic
            // check at launch does not.
            ProcessRunner.clearCache()
            resolveAdbPath()
          }
      } finally {
        detecting = false
      }
    }
  }

  // Once, detect automatically. Runs off the UI thread.
  LaunchedEffect(Unit) {
    val found = withContext(Dispatchers.IO) { resolveAdbPath() }
    adbPath = found
    // Set even when found is null: this marks the first check as finished, so the label moves from
    // "Detecting…" to "Not found".
    adbChecked = true
  }
  // Before the first check finishes, a null path means still detecting, not missing.
  val notFound = adbChecked && adbPath == null
  DetailRow(
    "ADB path",
    if (notFound) "Install Android platform-tools, then Auto-detect."
    else "Path to the Android Debug Bridge binary.",
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      MonoLabel(text = adbPath ?: if (notFound) "Not found" else "Detecting…", modifier = Modifier.weight(1f))
      GhostActionButton(label = "Auto-detect", onClick = ::detect)
    }
  }
}

/** The `adb` the runner resolves, or null when that is not an absolute path. */
private fun resolveAdbPath(): String? {
  val command = ProcessRunner.resolveCommand("adb")
  // A relative result, such as the bare "adb", counts as not found.
  return if (File(command).isAbsolute) command else null
}

/** Whether `xcrun` resolves, checked once off the UI thread, with the simulator count. */
@Composable
private fun IosSimulatorSection(count: Int) {
  val found by produceState<Boolean?>(initialValue = null) {
    value =
      withContext(Dispatchers.IO) { File(ProcessRunner.resolveCommand("xcrun")).isAbsolute }
  }
  DetailRow("iOS simulator", "Detected from Xcode. macOS only.") {
    // Nothing is drawn until the xcrun check finishes.
    if (found == null) return@DetailRow
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // found is a delegated property and cannot be smart-cast, so it is unwrapped here; the check
      // above has already returned while it is null.
      if (found!!) Pill(label = "found", tone = PillTone.Pass)
      else Pill(label = "not found", tone = PillTone.Fail)
      Text(
        if (found!!) "xcrun simctl · $count simulators" else "Install Xcode for iOS simulators",
        color = ConductorChromeTokens.textMuted,
        fontSize = 11.sp,
        fontFamily = AppFonts.mono,
      )
    }
  }
}

/** Apple Team ID. Physical iPhones need it for signing. The `$DEVSCENARIO_IOS_DEVELOPMENT_TEAM`
 * env variable takes priority, so the field is disabled while it is set. */
@Composable
private fun AppleTeamIdSection() {
  val envTeamId = remember { TeamIdRepository.read() }
  var teamId by remember { mutableStateOf(envTeamId ?: "") }

  // Without the override, loads the stored ID off the UI thread.
  LaunchedEffect(Unit) {
    // With the env override set, the stored ID is never loaded, and the field keeps showing the
    // env value.
    if (envTeamId == null) {
      val stored =
        withContext(Dispatchers.IO) {
          runCatching { TeamIdRepository.readValue()?.teamId ?: "" }
            .onFailure { AppLogger.w("SettingsDevicesSetup", "Couldn't read the Team ID", it) }
            .getOrDefault("")
        }
      // This check prevents a leftover stored id from overwriting what was just typed.
      if (teamId.isEmpty()) teamId = stored
    }
  }

  // Stops the Team ID store when the screen leaves.
  DisposableEffect(Unit) { onDispose { teamIdStore.stop() } }
  fun onChange(id: String) {
    // A partial ID stays in the field but is not saved until it is valid or cleared.
    teamId = id
    // Saves only a complete ID or an empty field.
    if (teamId.isEmpty() || TeamIdRepository.isValid(teamId)) teamIdStore.save(teamId)
  }

  val valid = TeamIdRepository.isValid(teamId)
  DetailRow(
    "Apple Team ID",
    when {
      // The env override wins over any typed or stored value.
      envTeamId != null -> "Set by DEVSCENARIO_IOS_DEVELOPMENT_TEAM, which takes priority."
      teamId.isEmpty() ->
        "Only for physical iPhones: signs the test runner. Xcode › Settings › Accounts shows it."
      valid -> "Saved. Used to sign the test runner on physical iPhones."
      else -> "A Team ID is 10 letters and digits."
    },
  ) {
    TeamIdField(value = teamId, enabled = envTeamId == null, onValueChange = { onChange(it) })
  }
}

/** The Team ID text field. */
@Composable
private fun TeamIdField(value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
  TextInput(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.width(180.dp),
    placeholder = "ABCDE12345",
    mono = true,
    enabled = enabled,
    inputTransformation = teamIdTransformation,
  )
}
