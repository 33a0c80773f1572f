package app.ui.plugins

/** The pipelines panel's sidebar pages: the project's pipelines and chains, or the open run's history. */
enum class SidebarTab { Pipelines, History }
