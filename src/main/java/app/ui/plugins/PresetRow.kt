package app.ui.plugins

/** A row of the preset editor: a scenario or chain, its name, its module's name and its tags. */
data class PresetRow(val ref: PresetRef, val name: String, val module: String?, val tags: List<String>)
