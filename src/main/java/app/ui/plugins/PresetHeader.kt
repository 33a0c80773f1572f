package app.ui.plugins

/** What the preset editor opens on: its rows, the preset edited (null for a new one) and the name it starts with. */
data class PresetHeader(val rows: List<PresetRow>, val original: LinkItem?, val name: String)
