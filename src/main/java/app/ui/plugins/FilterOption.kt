package app.ui.plugins

/** One thing a run takes in: its kind ([key], "scenario" or "chain") and id ([value]). */
data class FilterOption(val key: String, val value: String)
