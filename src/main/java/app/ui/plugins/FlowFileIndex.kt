/*
 * Turns a project's flow index into flow files keyed by id: load finds the index file and project
 * root, readIndex runs the guard and decodes the JSON, and buildUnits maps each unit entry. An
 * unreadable or unparsable index gives an empty map.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File

class FlowFileIndex(val id: String, val unitName: String, val file: File) {

    companion object {

        fun load(projectName: String, guard: () -> Unit = FlowRunner::run): Map<String, FlowFileIndex> =
            readIndex(
                indexFile = AppPaths.flowIndexFile(projectName),
                root    = ProjectLocation.of(projectName).file,
                guard   = guard
            )

        fun readIndex(indexFile: File, root: File, guard: () -> Unit): Map<String, FlowFileIndex> {
            // The guard runs outside runCatching, so anything it throws reaches the caller instead
            // of being logged.
            guard()
            val units = runCatching {
                val parsed = PrettyJson.decodeFromString<NotesDto>(indexFile.readText())
                parsed.units
            }
                .getOrElse {
                    AppLogger.w("FlowFileActions", "Couldn't read the flow index", it)
                    return emptyMap()
                }
            return buildUnits(units, root)
        }

        /**
         * Keys without the "unit:" prefix are dropped. For "unit:a/b.flow" to "x1", x1 maps to
         * unitName a/b.flow at root/a/b.flow; if two keys share an id, the later one wins.
         */
        fun buildUnits(units: Map<String, String>, root: File): Map<String, FlowFileIndex> =
            units.entries
                .filter { (k) -> k.startsWith("unit:") }
                .associate { (rel, id) ->
                    val unitName = rel.removePrefix("unit:")
                    val flowFile = File(root, unitName)
                    id to FlowFileIndex(
                        id       = id,
                        unitName = unitName,
                        file     = flowFile
                    )
                }

    }
}
