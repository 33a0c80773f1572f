package app.ui.plugins

/** The pipelines panel's sidebar pages: the project's pipelines and chains, the open run's history, or the dictionary. */
enum class SidebarTab { Pipelines, History, Dictionary }
