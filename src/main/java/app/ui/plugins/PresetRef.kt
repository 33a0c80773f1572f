package app.ui.plugins

/** A scenario or chain a preset takes in, by [kind] and id ([key]). */
data class PresetRef(val kind: PresetKind, val key: String)
