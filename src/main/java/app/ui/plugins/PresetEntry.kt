package app.ui.plugins

/** A scenario or chain a preset can take in, with its name ([value]). */
data class PresetEntry(val ref: PresetRef, val value: String)
