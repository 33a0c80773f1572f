/*
 * Shows the open project's apps, parameter profiles and translation summary in a modal dialog
 * whose only action is uninstalling an app from the picked device. Five state flows from profiles,
 * panelState and theme are collected before the Dialog opens, so a change in any of them
 * recomposes the content. An app or parameter profile is marked as in use when it equals the
 * current one. Heading and Line give the section titles and rows one shared style.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCards

/**
 * The project's profiles: its apps (each removable from the picked Android device, [deviceName],
 * through [onDeepUninstall] with its package), its parameter profiles and its translations. The
 * profiles live in the project's `.devscenario` folder and show here as they are.
 */
@Composable
fun ProjectsPanel(
    profiles: AppProfiles,
    panelState: PanelState,
    theme: ScreenTheme,
    onDismiss: () -> Unit,
    projectName: String?,
    deviceName: String?,
    onDeepUninstall: (String) -> Unit,
) {
    // The flows are collected outside Dialog, so their values are read here and the dialog content
    // recomposes when they change.
    val apps by profiles.appProfiles().collectAsState()
    val inUse by profiles.profile.collectAsState()
    val params by panelState.reports.collectAsState()
    val paramsInUse by panelState.report.collectAsState()
    val translations by theme.summary.collectAsState()
    // A click outside or the Back key only calls onDismiss; the caller has to stop composing this
    // panel to close it.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(InsetCards.cornerRadius)
        // The 560dp height cap works with the inner column's non-filling weight, so long content
        // scrolls while the title and the Done row stay visible.
        Column(
            Modifier
                .width(520.dp)
                .heightIn(max = 560.dp)
                .clip(shape)
                .background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no project name the title reads "no project" instead of ending blank.
            Text("Profiles · ${projectName ?: "no project"}", color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // weight(1f, fill = false) lets this column shrink to its content when short and take
            // only the leftover height when long. That gives verticalScroll a bounded height to
            // scroll within.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Heading("Apps")
                if (apps.isEmpty()) Line("No apps yet (.devscenario/apps.json).")
                apps.forEach { app ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            // The in-use mark comes from an equality check against the current
                            // profile. A null current profile marks no app.
                            Line(app.name + if (app == inUse) " · in use" else "", strong = true)
                            // listOfNotNull drops missing ids. For example, an Android id alone
                            // shows by itself, and with both ids null the line is empty.
                            Line(listOfNotNull(app.androidPackageId, app.iosAppId).joinToString(" · "), mono = true)
                        }
                        // Copying the id to a local val lets the null check smart-cast it for the
                        // click lambda.
                        val pkg = app.androidPackageId
                        // The button appears only when the app has an Android package and a device
                        // is picked, so iOS-only apps never get one.
                        if (pkg != null && deviceName != null) {
                            GhostActionButton("Uninstall from $deviceName") { onDeepUninstall(pkg) }
                        }
                    }
                }
                Heading("Parameters")
                // Unlike Apps, Parameters shows no empty note, so an empty list leaves the heading
                // on its own.
                params.forEach { profile ->
                    Line(profile.name + if (profile == paramsInUse) " · in use" else "", strong = true)
                    // Each parameter gets its own monospaced key = value line, in the map's
                    // iteration order.
                    profile.values.forEach { (key, value) -> Line("$key = $value", mono = true) }
                }
                Heading("Translations")
                // An empty language name shows as "Default". For example, an empty language with
                // 12 strings reads "Default: 12 texts".
                Line(
                    if (translations.strings.isEmpty()) "No translations yet (.devscenario/translations.json)."
                    else "${translations.language.ifEmpty { "Default" }}: ${translations.strings.size} texts",
                )
            }
            // The Done row sits outside the scrolling column, so it stays at the bottom of the
            // dialog.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                GhostActionButton("Done", onClick = onDismiss)
            }
        }
    }
}

/**
 * A section title, with top padding to separate it from the rows of the section before.
 */
@Composable
private fun Heading(text: String) {
    Text(text, Modifier.padding(top = 6.dp), color = ConductorChromeTokens.text, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
}

/**
 * One row of text. strong picks the main text colour over the dim one, and mono switches to the
 * app's monospaced font; a null fontFamily keeps the inherited font.
 */
@Composable
private fun Line(text: String, strong: Boolean = false, mono: Boolean = false) {
    Text(
        text,
        color = if (strong) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
        fontSize = 12.sp,
        fontFamily = if (mono) AppFonts.mono else null,
    )
}
