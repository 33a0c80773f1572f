/*
 * Renders the details pane for one plugin as a vertically scrolling column: a placeholder when
 * nothing is selected, otherwise a status block with title, badges and actions, followed by
 * descriptive sections. All data comes in through PluginDetailsStatus and PluginItem, and every
 * user action leaves through the callbacks in PluginDetailsActions, so the panel keeps no state of
 * its own beyond its scroll position. The status block checks its cases in a fixed order: download
 * progress, blocked, trial note, locked plan, then the normal buttons, toggle and error. Blocked
 * and locked both return early, so the controls after them never appear under those notices.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

/**
 * Entry point of the pane; the caller's modifier is applied first, then the test id and the scroll
 * behaviour, so callers size the pane while scrolling stays internal.
 */
@Composable
fun showDetails(
    item: PluginItem?,
    status: PluginDetailsStatus,
    actions: PluginDetailsActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .uiId("plugins.details")
            .verticalScroll(rememberScrollState()),
    ) {
        if (item == null) {
            Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("Select a plugin to see its details", color = ConductorChromeTokens.textMuted, fontSize = 13.sp)
            }
            // Leaving the Column lambda here keeps the status block and sections from running with
            // a null item, so the helpers below can take a non-null PluginItem.
            return@Column
        }

        showStatusSection(item, status, actions)
        HDivider()
        showSections(item)
    }
}

@Composable
private fun showStatusSection(
    item: PluginItem,
    status: PluginDetailsStatus,
    actions: PluginDetailsActions,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        showTitleRow(item, status)
        Spacer(Modifier.height(16.dp))

        if (status.downloading) {
            // A null progress while downloading draws the bar at 0f, i.e. empty, rather than
            // hiding it.
            ProgressBar(status.progress ?: 0f)
            Spacer(Modifier.height(6.dp))
        }

        // Blocked takes priority over everything that follows: a blocked plugin shows no trial
        // note, locked notice, normal buttons, toggle or error text, only an Uninstall button when
        // installed.
        if (status.blocked) {
            showBlockedNotice(status.installed, onUninstall = actions.onUninstall)
            return@Column
        }

        // Copying to a local lets the null check smart-cast the plan to non-null for the string
        // template.
        val trialPlan = status.trialPlan
        if (trialPlan != null) {
            Text(
                "Included in your trial. After it ends, it's part of the $trialPlan.",
                modifier = Modifier.uiId("plugins.trial"),
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(12.dp))
        }

        val lockedPlan = status.lockedPlan
        // A locked plan also returns early, so status.error is never shown for a locked plugin and
        // the normal action buttons are replaced by the Upgrade flow.
        if (lockedPlan != null) {
            showLockedNotice(lockedPlan, status.installed, actions)
            return@Column
        }

        showActionButtons(item, status, actions)

        // The toggle is only offered for installed plugins, which PluginListBuilder reports as
        // local.
        if (status.installed && isLocal(item)) {
            Spacer(Modifier.height(10.dp))
            ToggleRow(
                checked = status.enabled,
                onToggle = actions.onToggleEnabled,
            )
        }

        if (status.error != null) {
            Spacer(Modifier.height(8.dp))
            Text(status.error, color = ConductorChromeTokens.fail, fontSize = 11.sp)
        }
    }
}

@Composable
private fun showTitleRow(item: PluginItem, status: PluginDetailsStatus) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is looked up by the plugin id, not its display name.
        IconBadge(resolveIcon(item.id), 48.dp)

        Column(Modifier.weight(1f)) {
            Text(
                item.name,
                color = ConductorChromeTokens.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "by ${item.source}",
                modifier = Modifier.padding(top = 2.dp),
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.5.sp,
            )

            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Badges appear in a fixed order: version, update, trial, blocked. For example, a
                // blocked trial plugin with update 2.1 shows "v…", "Update v2.1", "Trial" and
                // "Blocked" together, even though the blocked branch hides the trial note below.
                Pill("v${item.version}", PillTone.Neutral)
                status.updateVersion?.let { Pill("Update v$it", PillTone.Indigo) }
                if (status.trialPlan != null) Pill("Trial", PillTone.Neutral)
                if (status.blocked) Pill("Blocked", PillTone.Warn)
            }
        }
    }
}

@Composable
private fun showActionButtons(
    item: PluginItem,
    status: PluginDetailsStatus,
    actions: PluginDetailsActions,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val updateVersion = status.updateVersion
        // The order of the branches matters: an available update wins, so an installed plugin with
        // an update gets Update plus Uninstall, an installed one without an update gets only
        // Uninstall, and anything not installed gets Install.
        when {
            updateVersion != null -> {
                PrimaryActionButton(
                    label = "Update to v$updateVersion",
                    onClick = actions.onUpdate,
                )
                // Uninstall is disabled while a download is running; the Update button carries no
                // such condition.
                GhostActionButton(
                    label = "Uninstall",
                    enabled = !status.downloading,
                    onClick = actions.onUninstall,
                )
            }
            status.installed -> {
                GhostActionButton(
                    label = "Uninstall",
                    enabled = !status.downloading,
                    onClick = actions.onUninstall,
                )
            }
            else -> {
                // With sizeBytes = 2048 the label becomes "Install · " followed by
                // formatSize(2048); with a null size it is plain "Install".
                val sizeLabel = item.sizeBytes?.let { " · ${formatSize(it)}" } ?: ""
                PrimaryActionButton(
                    label = "Install$sizeLabel",
                    onClick = actions.onInstall,
                )
            }
        }
    }
}

@Composable
private fun showBlockedNotice(isInstalled: Boolean, onUninstall: () -> Unit) {
    Text(
        "Blocked by your organisation",
        modifier = Modifier.uiId("plugins.blocked"),
        color = ConductorChromeTokens.textMuted,
        fontSize = 13.sp,
    )
    if (isInstalled) {
        Spacer(Modifier.height(10.dp))
        GhostActionButton("Uninstall", onClick = onUninstall)
    }
}

@Composable
private fun showLockedNotice(
    lockedPlan: String,
    isInstalled: Boolean,
    actions: PluginDetailsActions,
) {
    Row(
        modifier = Modifier.uiId("plugins.locked"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill shows the plan name that would unlock the plugin, next to a one-line "Not in
        // your plan" label.
        Pill(lockedPlan, PillTone.Indigo)
        Text(
            "Not in your plan",
            color = ConductorChromeTokens.textMuted,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
    Text(
        "What you saved in it is kept, and it's back when you upgrade.",
        modifier = Modifier.padding(top = 6.dp),
        color = ConductorChromeTokens.textMuted,
        fontSize = 12.5.sp,
    )
    Spacer(Modifier.height(10.dp))

    // Upgrade is the only primary action here; Install and Update are never shown for a locked
    // plugin.
    PrimaryActionButton("Upgrade", onClick = actions.onUpgrade)

    Spacer(Modifier.height(10.dp))

    // A locked plugin shows its toggle switched off and inert.
    ToggleRow(
        checked = false,
        onToggle = {},
        subtitle = "Included in the $lockedPlan.",
    )

    if (isInstalled) {
        Spacer(Modifier.height(10.dp))
        GhostActionButton("Uninstall", onClick = actions.onUninstall)
    }
}

/**
 * Each section is followed by a divider. About and Details always appear, while Dependencies and
 * Release notes appear only when they have content.
 */
@Composable
private fun showSections(item: PluginItem) {
    SettingsSection("About") {
        Text(
            item.description,
            color = ConductorChromeTokens.textDim,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
    HDivider()
    SettingsSection("Details") {
        InfoRow("ID", item.id, mono = true)
        InfoRow("Category", item.category.label)
        InfoRow("Version", "v${item.version}", mono = true)
        // The Size row is omitted rather than shown empty when the size is unknown.
        item.sizeBytes?.let {
            InfoRow("Size", formatSize(it), mono = true)
        }
    }
    HDivider()
    val dependencies = item.dependencies
    if (dependencies.isNotEmpty()) {
        SettingsSection("Dependencies") {
            dependencies.forEach { dep -> showDependencyRow(dep) }
        }
        HDivider()
    }
    val releaseNotes = item.releaseNotes
    // isNullOrBlank skips null, empty and whitespace-only notes alike.
    if (!releaseNotes.isNullOrBlank()) {
        SettingsSection("Release notes") {
            Text(
                releaseNotes,
                color = ConductorChromeTokens.textDim,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
        }
        HDivider()
    }
}

@Composable
private fun showDependencyRow(name: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dependency name is checked against PluginRegistry on every recomposition of the
        // row. A present one gets a check icon with the pass tint; any other gets a warning icon
        // with the fail tint.
        val present = PluginRegistry.isInstalled(name)
        Icon(if (present) ConductorIcons.check else ConductorIcons.warning, size = 10.dp, tint = if (present) ConductorChromeTokens.pass else ConductorChromeTokens.fail)
        Text(name, color = ConductorChromeTokens.textDim, fontSize = 12.5.sp, fontFamily = AppFonts.mono)
    }
}
