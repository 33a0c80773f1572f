/*
 * Record of one tab swap: slot index, displaced title, opened title.
 */
package app.ui.plugins

internal data class PreviewSwap(val index: Int, val replaced: String, val opened: String)
