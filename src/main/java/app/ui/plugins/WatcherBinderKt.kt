/*
 * Copies commands so that its three watcher actions call the store's port directly.
 */
@file:JvmName("WatcherBinderKt")

package app.ui.plugins

fun bindWatchers(commands: CommandSet, store: AppStore): CommandSet {
    return commands.copy(
        addWatcher = store.port::add,
        removeWatcher = store.port::remove,
        setWatcherMaxRuns = store.port::setMaxRuns,
    )
}
