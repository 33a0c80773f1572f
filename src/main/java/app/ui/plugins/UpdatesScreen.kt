/*
 * Builds the Updates settings page in Compose from state flows on NavigationActions and from
 * UpdatePolicyStore, recomposing whenever any of them emits. UpdatesSection shows only the running
 * version for managed installs. Otherwise it shows a version row with a status tag, and when
 * update info exists it adds a download-and-install row, a plugin notice and release notes. The
 * download row switches on DownloadState, and the notes are parsed per release by ChangeLog. The
 * small top-level functions are pure mappings from state to display text.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton

/** Header text for the status tag shown next to the running version. */
fun statusLabel(status: UpdateCheckState, updateAvailable: Boolean, failed: Boolean): String =
    when {
        // Order decides the tag. CHECKING wins even when an update is already known, and an
        // available update outranks a failure, so updateAvailable=true with failed=true reads
        // "update available".
        status == UpdateCheckState.CHECKING -> "checking"
        updateAvailable -> "update available"
        failed -> "check failed"
        else -> "up to date"
    }

/** Strip the release-tag prefix from a version string. */
fun versionFromTag(tag: String): String = tag.substringAfter("-v").removePrefix("v")

/**
 * Copy for the install CTA. [failed] swaps in a recovery message only for
 * [InstallAction.InstallKind.RESTART]; the other kinds ignore [failed].
 */
internal fun installPromptFor(kind: InstallAction.InstallKind, failed: Boolean): InstallPrompt =
    when (kind) {
        InstallAction.InstallKind.RESTART ->
            if (failed) {
                // This keeps the same button label as OPEN_INSTALLER. The click handler in
                // UpdateAvailableRow still calls installUpdate either way.
                InstallPrompt("Open installer", "Couldn't prepare the update. Open its installer to install it yourself.")
            } else {
                InstallPrompt("Restart to update", "Closes and opens again on the new version.")
            }
        InstallAction.InstallKind.OUTSIDE_APPLICATIONS ->
            InstallPrompt("Open installer", "This copy wasn't opened from Applications, so it can't update itself. Move Dev Scenario to Applications and open it there.")
        InstallAction.InstallKind.OPEN_INSTALLER ->
            InstallPrompt("Open installer", "Opens the installer for this update.")
    }

/**
 * Sections are emitted straight into the caller's layout, with no Column of its own, so the caller
 * decides how they stack.
 */
@Composable
fun UpdatesSection(actions: NavigationActions) {
    val status by actions.checkState.collectAsState()
    val updateInfo by actions.updateInfo.collectAsState()
    val error by actions.error.collectAsState()

    PageHeader("Updates", "Check for and install new Dev Scenario releases")

    // Managed installs are updated by the organisation: only the running version is shown.
    if (actions.isManaged) {
        ManagedVersionRow(actions.currentVersion)
        // The early return means managed installs never show the check button, download controls,
        // notes or error row, whatever the flows hold.
        return
    }

    // The nullable update and error values are reduced to flags. They drive the status tag and
    // whether the check button is shown.
    CurrentVersionRow(actions, status, updateInfo != null, error != null)

    updateInfo?.let { info ->
        UpdateAvailableRow(actions, info)
        // For example, "app-v1.4.2" becomes "1.4.2" via the "-v" split. "v1.4.2" has no "-v", so
        // substringAfter returns it whole and removePrefix then gives "1.4.2".
        PluginUpdateNotice(versionFromTag(info.version))
        WhatsNewSection(info)
    }

    // The error row is independent of updateInfo, so an update row and an error row can both
    // appear. Its Retry re-runs the check, not the download.
    error?.let { msg ->
        DetailRow(label = "Update problem", value = msg, pill = "error") {
            GhostActionButton("Retry", onClick = { actions.checkForUpdates() })
        }
    }

}

@Composable
private fun ManagedVersionRow(version: String) {
    DetailRow(
        label = "Current version",
        value = "Updates are managed by your organisation. Your IT team ships new versions of Dev Scenario.",
        pill = "managed",
    ) {
        Text(text = "v$version", color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono)
    }
}

@Composable
private fun CurrentVersionRow(actions: NavigationActions, status: UpdateCheckState, updateAvailable: Boolean, failed: Boolean) {
    DetailRow(
        label = "Current version",
        value = "Dev Scenario checks for newer builds.",
        pill = statusLabel(status, updateAvailable, failed),
    ) {
        // The weighted Spacer pushes the check button to the right edge, with the version text on
        // the left.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "v" + actions.currentVersion, color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono)
            Spacer(Modifier.weight(1f))
            // No check button while an update is already on offer; a running check ignores clicks.
            if (!updateAvailable) {
                GhostActionButton(
                    if (status == UpdateCheckState.CHECKING) "Checking…" else "Check now",
                    onClick = { if (status != UpdateCheckState.CHECKING) actions.checkForUpdates() },
                )
            }
        }
    }
}

/**
 * "What's new": one block per release. A single release is shown without
 * its own version header.
 */
@Composable
private fun WhatsNewSection(info: UpdateInfo) {
    // An empty releases list falls back to one entry built from the top-level version and notes,
    // so at least one block is always rendered.
    val releases = info.releases.ifEmpty { listOf(ReleaseEntry(info.version, info.notes)) }
    val many = releases.size > 1
    // With 3 releases the text reads "In the 3 releases since yours." and each block gets a
    // header. With 1 release it reads "In v1.4.2." and no header is shown.
    DetailRow(
        label = "What's new",
        value = if (many) "In the ${releases.size} releases since yours." else "In v${versionFromTag(info.version)}.",
    ) {
        // The max height plus verticalScroll keeps long notes scrolling inside a 260dp box instead
        // of stretching the page. Padding comes after verticalScroll, so it scrolls with the
        // content.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ConductorChromeTokens.bg2)
                .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(4.dp))
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            releases.forEach { entry -> ReleaseEntryBlock(entry, showHeader = many) }
        }
    }
}

@Composable
private fun ReleaseEntryBlock(entry: ReleaseEntry, showHeader: Boolean) {
    // Keyed on entry, so the notes are re-parsed only when a different ReleaseEntry arrives, not
    // on every recomposition.
    val change = remember(entry) { ChangeLog.parse(entry.notes) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showHeader) {
            Text(
                text = "v" + versionFromTag(entry.version),
                color = ConductorChromeTokens.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        val summary = change.summary
        // Precedence is summary first, then the generic stock line, then bullet lists. A summary
        // therefore hides any parsed items.
        when {
            summary != null ->
                Text(summary, color = ConductorChromeTokens.textDim, fontSize = 11.5.sp, lineHeight = 17.sp)
            // Generic notes get a stock line instead of bullets.
            change.isGeneric ->
                Text("Fixes and improvements under the hood.", color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp)
            else -> {
                BulletList("New", change.newItems)
                BulletList("Fixes", change.fixItems)
            }
        }
    }
}

@Composable
private fun BulletList(title: String, items: List<String>) {
    // An empty list emits nothing, not even its title. A release with only fixes shows just the
    // "FIXES" heading and its bullets.
    if (items.isEmpty()) return
    Text(title.uppercase(), color = ConductorChromeTokens.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    items.forEach { item ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Text("•", color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp, lineHeight = 17.sp)
            Text(item, color = ConductorChromeTokens.textDim, fontSize = 11.5.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * The RowScope receiver is what allows weight. It emits two children into the caller's Row: a bar
 * filling the remaining width and a fixed 40dp percentage label.
 */
@Composable
private fun RowScope.DownloadProgressBar(progress: Float) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(ConductorChromeTokens.bg3),
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .clip(RoundedCornerShape(3.dp))
                .background(ConductorChromeTokens.indigo),
        )
    }
    // This uses the raw, unclamped progress and truncates it. For example, 0.456 shows "45%".
    Text(
        text = "${(progress * 100).toInt()}%",
        modifier = Modifier.width(40.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 11.sp,
        fontFamily = AppFonts.mono,
    )
}

@Composable
private fun UpdateAvailableRow(actions: NavigationActions, info: UpdateInfo) {
    // Each flow is collected separately, so any change in download state, progress, readiness,
    // retryability or policy recomposes this row.
    val downloadState by actions.downloadState.collectAsState()
    val progress by actions.progress.collectAsState()
    val isDownloading by actions.isDownloading.collectAsState()
    val isReady by actions.isReadyToInstall.collectAsState()
    val retryable by actions.isRetryable.collectAsState()
    val policy by UpdatePolicyStore.state.collectAsState()
    // Hide the install CTA while an install is already under way.
    val installInFlight = isDownloading || isReady
    // A size of zero or less adds no suffix. Otherwise the subtitle gains " · " plus the formatted
    // size.
    val sizeLabel = if (info.sizeBytes > 0) " · ${formatByteSize(info.sizeBytes)}" else ""

    DetailRow(
        label = "v${versionFromTag(info.version)} available",
        value = updateSubtitle(info.subtitle, policy) + sizeLabel,
        pill = "new",
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            when (downloadState) {
                DownloadState.NOT_DOWNLOADED -> {
                    PrimaryActionButton(label = "Download", onClick = { actions.startDownload() })
                }
                DownloadState.DOWNLOADING -> {
                    DownloadProgressBar(progress)
                }
                DownloadState.READY_TO_INSTALL -> {
                    // retryable is passed as the failed flag, so only RESTART installs change
                    // their copy after a failure.
                    val prompt = installPromptFor(actions.installAction, retryable)
                    if (!installInFlight) {
                        PrimaryActionButton(label = prompt.button, onClick = { actions.installUpdate() })
                    }
                    Text(
                        text = if (installInFlight) "Preparing the update…" else prompt.hint,
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 11.sp,
                    )
                }
                // Retrying calls the same startDownload as the initial Download button.
                DownloadState.FAILED -> {
                    GhostActionButton("Retry download", onClick = { actions.startDownload() })
                }
            }
        }
    }
}
