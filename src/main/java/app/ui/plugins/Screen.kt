/*
 * Defines the screens the UI can switch between: two fixed screens plus one per plugin descriptor,
 * each with a stable key and a display label.
 */
package app.ui.plugins

import ge.devtool.app.plugin.api.PluginDescriptor

sealed class Screen {
    abstract val key: String
    abstract val label: String

    object Home : Screen() {
        override val key = "home"
        private val code = "HOME"
        override val label = "Home"
    }

    object Flows : Screen() {
        override val key = "flows"
        private val code = "FLOWS"
        override val label = "Flows"
    }

    data class Plugin(val descriptor: PluginDescriptor) : Screen() {
        /**
         * The key embeds the descriptor id, so two Plugin screens share a key only when their ids
         * match.
         */
        override val key get() = "plugin::${descriptor.id}"
        override val label get() = descriptor.name
    }
}
