package app.ui.plugins

/** What the open project's screens are handed: its stores, profiles, app actions, projects list and callbacks. */
class CaseLinkParams(
    val scenarioStore: AppStore,
    val chainStore: ChainStore,
    val profileStore: AppProfiles,
    val selectionStore: PanelState,
    val theme: ScreenTheme,
    val navigator: NavigationActions,
    val resourceProvider: ProjectRepository,
    val onRun: () -> Unit,
    val onDismiss: () -> Unit,
)
