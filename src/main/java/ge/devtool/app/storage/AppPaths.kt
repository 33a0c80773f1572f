package ge.devtool.app.storage

import java.io.File

/**
 * Where the app keeps its data. `-Ddevtool.dataDir=PATH` (or DEVTOOL_DATA_DIR) moves the whole
 * data folder, for tests and tries; otherwise it is the system's usual place for app data.
 */
object AppPaths {
    val dataDir: File by lazy { resolveDataDir() }

    val cacheDir: File get() = File(dataDir, "cache")
    val runnerArtifactsDir: File get() = File(dataDir, "runner-artifacts")
    val updatesDir: File get() = File(dataDir, "updates")

    /** What this machine keeps of the project [projectName] (its flow index, its view state). */
    fun projectDataDir(projectName: String): File = File(dataDir, "projects/$projectName")

    /** The project [projectName]'s flow index: which id each flow file has. */
    fun flowIndexFile(projectName: String): File = File(projectDataDir(projectName), "flow-index.json")

    /** Creates the data folder; safe to call more than once. */
    fun initialize() {
        dataDir.mkdirs()
    }

    /**
     * Moves the data of an older build's dot-folder in the home folder into [dataDir] when the
     * data folder is still empty. Returns the failure, or null when there was nothing to move or
     * the move worked.
     */
    fun migrateDataDir(): Throwable? {
        if (overrideDir() != null) return null
        val legacy = File(System.getProperty("user.home"), "." + AppFlavor.appName().lowercase().replace(" ", ""))
        if (!legacy.isDirectory || dataDir.list().orEmpty().isNotEmpty()) return null
        return runCatching {
            dataDir.mkdirs()
            legacy.listFiles().orEmpty().forEach { source ->
                check(source.renameTo(File(dataDir, source.name))) { "couldn't move ${source.name}" }
            }
            legacy.delete()
        }.exceptionOrNull()
    }

    fun cacheSize(): Long = sizeOf(cacheDir)

    fun runnerArtifactsSize(): Long = sizeOf(runnerArtifactsDir)

    fun updatesSize(): Long = sizeOf(updatesDir)

    private fun sizeOf(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    private fun overrideDir(): String? =
        System.getProperty("devtool.dataDir") ?: System.getenv("DEVTOOL_DATA_DIR")

    private fun resolveDataDir(): File {
        overrideDir()?.let { return File(it).absoluteFile }
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val name = AppFlavor.appName()
        return when {
            os.startsWith("mac") -> File(home, "Library/Application Support/$name")
            os.startsWith("windows") -> File(System.getenv("APPDATA") ?: home, name)
            else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", name)
        }
    }
}
