package app.ui.plugins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.uiId

/**
 * Screen for a plugin tab. A loaded plugin renders through [PluginBodyRenderer]; otherwise named
 * content from [PluginRegistry] renders through [NamedPluginContent], and failing that a renderer
 * resolved by [PluginContentResolver] is used. With none of these the tab shows an unavailable
 * placeholder.
 */
@Composable
internal fun PluginTabScreen(entryId: String, onConfigureHost: () -> Unit = {}) {
    Box(Modifier.uiId("shell.pluginTab").fillMaxSize().padding(start = InsetCards.gap, end = InsetCards.gap, bottom = InsetCards.gap)) {
        PluginTabBody(entryId, onConfigureHost)
    }
}

/** Picks and renders the body of a plugin tab. */
@Composable
private fun PluginTabBody(entryId: String, onConfigureHost: () -> Unit) {
    // Reading the registry state through collectAsState recomposes this body whenever that state
    // changes, so a plugin that finishes loading switches from the fallbacks to PluginBodyRenderer
    // without reopening the tab.
    val plugin = PluginRegistry.state.collectAsState().value.pluginFor(entryId)
    if (plugin.isLoaded) {
        InsetCard(Modifier.fillMaxSize()) { PluginBodyRenderer.render(entryId, plugin) }
    } else {
        PluginRegistry.entries.collectAsState().value  // recompose when the registry changes
        // Named registry content is checked before PluginContentResolver, so an entry with both
        // uses the named content. The resolver is consulted only when this returns null.
        val named = PluginRegistry.namedContentFor(entryId)
        // The title falls back to entryId when the registry has no descriptor for it, so it is
        // never null.
        if (named != null) InsetCard(Modifier.fillMaxSize()) { NamedPluginContent.render(resolvePluginName(entryId), named, onConfigureHost) }
        else {
            val resolved = PluginContentResolver.resolve(entryId)
            if (resolved != null) {
                // Key the body on the resolved plugin so a plugin switch tears down and
                // rebuilds the previous plugin's nodes and state.
                key(resolved.renderer, resolved.key) {
                    // The body is built inside the key block, so a new renderer or key rebuilds it
                    // from scratch. It is then invoked exactly once, by one of the two branches
                    // below.
                    val body = resolved.renderer.content(resolved.key, resolved.params, Modifier.fillMaxSize())
                    // A renderer that draws its own cards is rendered raw, so no card is nested
                    // inside another; other renderers get the shared InsetCard.
                    if (resolved.renderer.drawsOwnCards) body()
                    else InsetCard(Modifier.fillMaxSize()) { body() }
                }
            } else InsetCard(Modifier.fillMaxSize()) { showUnavailablePlaceholder() }   // detail not available for this plugin
        }
    }
}

/** Display name for a plugin id from the installed registry, falling back to the id. */
private fun resolvePluginName(entryId: String): String = PluginRegistry.descriptorOf(entryId)?.name ?: entryId

/** Shown when a plugin supplies no content and no renderer matches it. */
@Composable
private fun showUnavailablePlaceholder() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Plugin unavailable", color = ConductorChromeTokens.text, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text("Open Plugins to enable or install it.", color = ConductorChromeTokens.textFaint, fontSize = 11.sp)
        }
    }
}
