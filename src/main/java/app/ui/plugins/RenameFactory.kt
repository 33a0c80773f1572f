/*
 * Builds one entry's rename, reveal and export actions; rename yields the failure message, or null
 * on success, and reveal is null when the entry has no path.
 */
package app.ui.plugins

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Builds the [RenameState] action set for [entry]. */
internal fun buildRenameState(
    entry: DeviceEntry,
    repository: ProjectRepository,
    scope: CoroutineScope,
    device: DeviceState,
): RenameState =
    RenameState(
        projectId = entry.id,
        title = entry.label,
        rename = { name ->
            repository.rename(entry.id, name)
                .exceptionOrNull()
                ?.let { it.message ?: "Rename failed" }
        },
        reveal = entry.path?.let { path ->
            {
                // Launched on the passed scope, so the click does not wait for the reveal.
                scope.launch { revealInFinder(File(path)) }
                // Makes the lambda return Unit instead of the launched Job.
                Unit
            }
        },
        exportJson = { ExportSerializer.serialize(device) },
    )
