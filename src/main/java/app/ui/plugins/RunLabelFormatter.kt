package app.ui.plugins

/** Labels of runs and presets: the base label, with the scenario it is for or how many it covers. */
object RunLabelFormatter {
    fun format(baseLabel: String, scenarioName: String? = null, scenarioCount: Int = 0): String = when {
        scenarioName != null -> "$baseLabel \u00b7 $scenarioName"
        scenarioCount > 0 -> "$baseLabel \u00b7 $scenarioCount scenario${if (scenarioCount == 1) "" else "s"}"
        else -> baseLabel
    }
}
