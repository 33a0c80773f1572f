/*
 * Builds the Help menu for a desktop menu bar and holds its one piece of state, a flag that shows
 * the third-party licenses dialog. Most items open a web page through the platform URI handler.
 * The shortcuts item dispatches an action, and the support item passes a mail builder a header
 * with the version and OS details. The dialog shows the bundled notices as selectable, scrollable
 * monospace text, and closing it clears the flag.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.rememberDialogState

import ge.devtool.app.APP_VERSION
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * Help menu entries: keyboard shortcuts, docs, support, and the legal/licensing pages.
 */
@Composable
fun HelpMenu(scope: MenuBarScope) {
    val uriHandler = LocalUriHandler.current
    // The flag lives outside the Menu block so the dialog, composed after the menu, can read it;
    // remember keeps it across recompositions of HelpMenu.
    val showLicenses = remember { mutableStateOf(false) }
    scope.Menu("Help", mnemonic = 'H') {
        // Tracks the help action first, then dispatches the shortcuts action.
        Item("Keyboard Shortcuts", onClick = { Analytics.track(MenuAction.HELP); ActionDispatcher.dispatch(ActionId.OPEN_SHORTCUTS) })
        Separator()
        Item("Documentation", onClick = { uriHandler.openUri("https://app.example/docs/") })
        Item(
            "Install and License Help",
            onClick = { uriHandler.openUri("https://app.example/docs/licensing/") },
        )
        // The header is built on each click, so it reports the running JVM's system properties at
        // that moment.
        Item(
            "Contact Support…",
            onClick = {
                uriHandler.openUri(SupportMailBuilder.build("Example App support", buildBugReportHeader()))
            },
        )
        Separator()
        Item(
            "Privacy Policy",
            onClick = { uriHandler.openUri("https://app.example/legal/privacy/") },
        )
        Item(
            "Terms of Service",
            onClick = { uriHandler.openUri("https://app.example/legal/terms/") },
        )
        // Only sets the flag; the dialog is composed below, outside the menu scope.
        Item("Third-Party Licenses", onClick = { showLicenses.value = true })
    }
    // While the flag is false the DialogWindow is not composed, so its window is gone.
    if (showLicenses.value) {
        ThirdPartyLicensesDialog(onDismiss = { showLicenses.value = false })
    }
}

private fun buildBugReportHeader(): String {
    // A missing property makes getProperty return null, which the template writes as the text
    // "null" rather than failing; e.g. Linux on amd64 gives "Linux <version> (amd64)".
    val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
        "(${System.getProperty("os.arch")})"
    return "Example App $APP_VERSION on $os\n\nWhat happened:\n"
}

@Composable
private fun ThirdPartyLicensesDialog(onDismiss: () -> Unit) {
    // Without keys, remember reads the resource once per showing; reopening re-reads it because
    // the dialog left composition.
    val licenseText = remember { loadThirdPartyNotices() }
    // The window close button calls onDismiss, which clears the flag in HelpMenu.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(size = DpSize(680.dp, 600.dp)),
        title = "Third-Party Licenses",
    ) {
        Box(modifier = Modifier.fillMaxSize().background(ConductorChromeTokens.bg1)) {
            SelectionContainer {
                // Scrolling comes before padding, so the padding scrolls with the text.
                Text(
                    text = licenseText,
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    color = ConductorChromeTokens.text,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

// Reads the bundled notices resource, falling back to a short message when it is absent.
fun loadThirdPartyNotices(): String =
    object {}.javaClass.getResourceAsStream("/licenses/THIRD-PARTY-NOTICES.txt")
        ?.use { it.readBytes().decodeToString() }
        ?: "The third-party license notices aren't included in this build."
