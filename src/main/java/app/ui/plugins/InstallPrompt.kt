/*
 * Bundles an install button's text with its hint as one immutable value.
 */
package app.ui.plugins

internal data class InstallPrompt(val button: String, val hint: String)
