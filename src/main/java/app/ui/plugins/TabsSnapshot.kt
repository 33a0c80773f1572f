package app.ui.plugins

import kotlinx.serialization.Serializable

/** The saved form of a project's [TabsState]: screen key, open tabs, selection and panel layout. */
@Serializable
data class TabsSnapshot(
    val screen: String = "home",
    val tabs: List<String> = emptyList(),
    val selection: String? = null,
    val panelExpanded: Boolean = true,
    val asideVisible: Boolean = true,
    val loading: Boolean = false,
    val bottomPanelHeight: Float = 220f,
)
