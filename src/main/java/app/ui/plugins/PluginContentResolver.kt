/*
 * Turns a plugin id into tab content. The registry's descriptor for an installed plugin is paired
 * with a renderer that prints the plugin's name, version, category and description. The composable
 * overload hands back the caller's fallback when there is no descriptor.
 */
package app.ui.plugins

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Finds a renderer for a plugin tab: an installed plugin without a page of its own shows what it says of itself. */
object PluginContentResolver {
    /**
     * Returns null when the registry has no descriptor for entryId. Every hit uses
     * DescriptorRenderer, whatever the plugin.
     */
    fun resolve(entryId: String): ResolvedPluginContent? =
        PluginRegistry.descriptorOf(entryId)?.let { ResolvedPluginContent(DescriptorRenderer, it.id, it) }

    /** The content [pluginId]'s renderer draws under [handle], or [fallback] when no renderer serves it. */
    @JvmStatic
    @Composable
    fun resolve(pluginId: String, handle: String, product: Any?, fallback: (@Composable () -> Unit)? = null): (@Composable () -> Unit)? {
        // With no descriptor, the caller's fallback is returned as it is, and it may itself be
        // null.
        val resolved = resolve(pluginId) ?: return fallback
        // remember is keyed on the resolution and the handle, so the content lambda is rebuilt
        // only when one of them changes, not on every recomposition.
        return remember(resolved, handle) { resolved.renderer.content(handle, resolved.params, Modifier) }
    }

    private object DescriptorRenderer : PluginRenderer {
        override val drawsOwnCards = false

        /**
         * params must be a PluginDescriptor; any other value makes the cast throw when the content
         * composes.
         */
        override fun content(key: String, params: Any?, modifier: Modifier): @Composable () -> Unit = {
            val descriptor = params as PluginDescriptor
            Column(modifier.padding(20.dp)) {
                Text(descriptor.name, color = ConductorChromeTokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // For example, this prints "v1.2 · " followed by the category's label.
                Text("v${descriptor.version} · ${descriptor.category.label}", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                Text(descriptor.description, Modifier.padding(top = 10.dp), color = ConductorChromeTokens.textDim, fontSize = 13.sp)
            }
        }
    }
}
