package app.ui.plugins

/** The workspace tabs each project left: its [TabsSnapshot] by project key. */
data class ToolTabsState(val map: Map<String, TabsSnapshot> = emptyMap())
