/*
 * Carries a backend string and a canOpen flag as one immutable value.
 */
package app.ui.plugins

internal data class SecretsStatus(val backend: String, val canOpen: Boolean)
