package app.ui.plugins

/** A preset in the presets list: its name, how many scenarios and chains it runs, what it is for, its label. */
data class PresetSummary(val name: String, val count: Int, val description: String?, val label: String)
