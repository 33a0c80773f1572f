package app.ui.plugins

/** Completes a [CommandSet] with the actions that need the store itself. */
object CommandBindings {
    /** [commands] with the watcher actions and version restore of [store]. */
    fun wrap(commands: CommandSet, store: AppStore): CommandSet =
        bindWatchers(commands, store).copy(
            restoreVersion = store.editor::restoreVersion,
            retryChain = store.session::retryChain,
            retryScenario = store.session::retryScenario,
            retryStep = store.session::retryStep,
        )
}
