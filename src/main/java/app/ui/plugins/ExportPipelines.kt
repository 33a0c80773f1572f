package app.ui.plugins

import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * Writes the workspace's scenarios and chains, with the flows and modules they name
 * ([ExportSerializer]), to `exports/pipelines.json` in the data folder. Returns what went wrong,
 * or null once the file is written.
 */
fun exportPipelines(device: DeviceState): String? {
    val file = File(AppPaths.dataDir, "exports/pipelines.json")
    return runCatching {
        file.parentFile.mkdirs()
        file.writeText(ExportSerializer.serialize(device))
    }.fold(
        onSuccess = { AppNotifications.success("Pipelines exported", file.path); null },
        onFailure = { it.message ?: "The file couldn't be written." },
    )
}
