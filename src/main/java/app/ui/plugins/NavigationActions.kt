package app.ui.plugins

import ge.devtool.app.APP_VERSION
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.awt.Desktop
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * The window's app-wide actions; the quit handler is handed in by the window once it has it. It
 * also checks for, downloads and installs app updates.
 */
class NavigationActions {
    private var quit: () -> Unit = {}

    fun setQuitHandler(handler: () -> Unit) {
        quit = handler
    }

    /** The action that quits the app. */
    fun action(): () -> Unit = quit

    // ── Updates (the release feed on the local server, see ReleaseFeed) ──

    private val checking = MutableStateFlow(UpdateCheckState.IDLE)
    private val offered = MutableStateFlow<UpdateInfo?>(null)
    private val problem = MutableStateFlow<String?>(null)
    private val download = MutableStateFlow(DownloadState.NOT_DOWNLOADED)
    private val downloaded = MutableStateFlow(0f)
    private val preparing = MutableStateFlow(false)
    private val prepared = MutableStateFlow(false)
    private val prepareFailed = MutableStateFlow(false)
    private var updateScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val currentVersion: String = APP_VERSION
    val checkState: StateFlow<UpdateCheckState> = checking.asStateFlow()

    /** The newest release above [currentVersion], or null while there is none. */
    val updateInfo: StateFlow<UpdateInfo?> = offered.asStateFlow()
    val error: StateFlow<String?> = problem.asStateFlow()
    val downloadState: StateFlow<DownloadState> = download.asStateFlow()
    val progress: StateFlow<Float> = downloaded.asStateFlow()

    /** The downloaded update is being prepared for install. */
    val isDownloading: StateFlow<Boolean> = preparing.asStateFlow()

    /** The update is prepared; the app closes to finish it. */
    val isReadyToInstall: StateFlow<Boolean> = prepared.asStateFlow()

    /** Preparing failed; the installer can still be opened. */
    val isRetryable: StateFlow<Boolean> = prepareFailed.asStateFlow()

    /** A managed install is updated by the organisation ([ManagedPolicy]). */
    val isManaged: Boolean get() = ManagedPolicy.managed
    val installAction: InstallAction.InstallKind get() = InstallAction.current()

    /** Whether [version] (a tag) is above the running version. */
    fun isAvailable(version: String): Boolean = compareVersions(versionFromTag(version), currentVersion) > 0

    private val announced = mutableSetOf<String>()

    /** True only the first time in this launch, so one release gets one "is available" toast. */
    fun announce(version: String): Boolean = announced.add(version)

    /** Asks the release feed for newer releases, unless a check is running or the install is managed. */
    fun checkForUpdates() {
        if (isManaged || !checking.compareAndSet(UpdateCheckState.IDLE, UpdateCheckState.CHECKING)) return
        updateScope.launch {
            try {
                val newer = ReleaseFeed.releases().filter { isAvailable(it.tag) }
                    .sortedWith { a, b -> compareVersions(versionFromTag(b.tag), versionFromTag(a.tag)) }
                val newest = newer.firstOrNull()
                if (newest?.tag != offered.value?.version) {
                    download.value = DownloadState.NOT_DOWNLOADED
                    prepareFailed.value = false
                }
                offered.value = newest?.let { release ->
                    UpdateInfo(
                        version = release.tag,
                        notes = release.notes,
                        releases = newer.map { ReleaseEntry(it.tag, it.notes) },
                        sizeBytes = release.size,
                        subtitle = "Released ${release.date}",
                        downloadUrl = release.url,
                        sha256 = release.sha256,
                    )
                }
                problem.value = null
            } catch (e: Exception) {
                AppLogger.w("Updates", "Update check failed: ${e.message ?: e::class.simpleName}")
                problem.value = "Couldn't check for updates (${e.message ?: e::class.simpleName})."
            } finally {
                checking.value = UpdateCheckState.IDLE
            }
        }
    }

    /** Downloads the offered update into the data folder's updates folder. */
    fun startDownload() {
        val info = offered.value ?: return
        if (download.value == DownloadState.DOWNLOADING) return
        download.value = DownloadState.DOWNLOADING
        downloaded.value = 0f
        updateScope.launch {
            download.value = try {
                ReleaseFeed.download(
                    ReleaseFeed.Release(info.version, info.notes, size = info.sizeBytes, url = info.downloadUrl, sha256 = info.sha256),
                    updateFile(info),
                ) { downloaded.value = it }
                DownloadState.READY_TO_INSTALL
            } catch (e: Exception) {
                AppLogger.w("Updates", "Download failed: ${e.message}")
                DownloadState.FAILED
            }
        }
    }

    /**
     * Installs the downloaded update. A self-updating copy unpacks it in the data folder and closes
     * through the quit handler, to start again with it applied; otherwise (or when unpacking
     * failed) the folder holding it opens in the file manager.
     */
    fun installUpdate() {
        val info = offered.value ?: return
        val file = updateFile(info)
        if (download.value != DownloadState.READY_TO_INSTALL) return
        // The download was cleared (Settings › Storage): offer it again.
        if (!file.isFile) {
            download.value = DownloadState.NOT_DOWNLOADED
            return
        }
        if (installAction != InstallAction.InstallKind.RESTART || prepareFailed.value) {
            updateScope.launch {
                runCatching { Desktop.getDesktop().open(file.parentFile) }
                    .onFailure { problem.value = "Couldn't open ${file.parentFile.path}: ${it.message}" }
            }
            return
        }
        preparing.value = true
        updateScope.launch {
            val staged = File(file.parentFile, "staged")
            val ok = runCatching { unpack(file, staged); restartAfterExit(staged) }
                .onFailure { AppLogger.w("Updates", "Preparing the update failed: ${it.message}") }.isSuccess
            preparing.value = false
            prepareFailed.value = !ok
            prepared.value = ok
            if (ok) quit()
        }
    }

    private fun updateFile(info: UpdateInfo) = File(AppPaths.updatesDir, "dev-scenario-${versionFromTag(info.version)}.zip")

    /**
     * Once this process has ended, [staged] goes over the install folder (the one above the
     * launcher's) and the program starts again the way it was started, on the new version.
     */
    private fun restartAfterExit(staged: File) {
        val me = ProcessHandle.current()
        val install = File(System.getProperty("jpackage.app-path")).absoluteFile.parentFile.parentFile
        val command = listOf(me.info().command().get()) + me.info().arguments().orElse(emptyArray())
        val script = "while kill -0 ${me.pid()} 2>/dev/null; do sleep 0.2; done; cp -R \"\$1\"/. \"\$2\" && rm -rf \"\$1\"; shift 2; exec \"\$@\""
        ProcessBuilder(listOf("sh", "-c", script, "sh", staged.path, install.path) + command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }

    /** Unpacks [zip] into [target], refusing entries that would land outside it. */
    private fun unpack(zip: File, target: File) {
        target.deleteRecursively()
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                val out = File(target, entry.name)
                check(out.canonicalPath.startsWith(target.canonicalPath + File.separator)) { "bad entry ${entry.name}" }
                out.parentFile.mkdirs()
                out.outputStream().use { input.copyTo(it) }
            }
        }
    }

    /** Runs the update check due at start, in [scope]. */
    fun start(scope: CoroutineScope) {
        updateScope = scope + Dispatchers.IO
        checkForUpdates()
    }
}

/** The offered update's line as the update policy [policy] has it when drawn; else [released]. */
fun updateSubtitle(released: String, policy: UpdatePolicy): String = when {
    policy.updateRequired -> "Required: versions below this one stop working" + if (policy.graceDays != null) " (grace period over)" else ""
    policy.updateSuggested -> "Recommended"
    else -> released
}
