/*
 * Tests file history end to end. It covers a local history store that keeps text versions of a
 * flow and the popup that shows a version's added lines and reverts to it. It also covers a git
 * history built from real commits, the flow index the store writes and FlowFileIndex.load reads
 * back, and the line diff. Coroutines launched by the history views run on scope, so a test can
 * join job's children before it reads the file from disk.
 */
package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class FileHistoryTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each test instance gets a fresh temp folder. The "shop" project folder inside it is only
     * created when a test makes a file's parent directories.
     */
    private val root = Files.createTempDirectory("history").toFile().resolve("shop")
    /**
     * Parent of every coroutine the views launch on scope. Joining its children is how the revert
     * check waits for the write.
     */
    private val job = Job()
    private val scope = CoroutineScope(job)

    @Test
    fun aKeptVersionShowsItsChangesInTheDialogAndRevertBringsItBack() {
        val file = File(root, "login.ds").apply { parentFile.mkdirs(); writeText("launchApp\ntap \"Sign in\"\n") }
        val store = openTestStore(root)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        var panel by mutableStateOf<HistoryPanel?>(null)
        lateinit var device: DeviceState
        // The screen state is captured for the panel's device lambda. The popup is composed only
        // while panel is non-null, and dismissing it sets panel back to null.
        compose.setContent {
            device = rememberScreenState(store, chain)
            panel?.let { SelectionPopup.Show(it) { panel = null } }
        }
        // Lets the store scan the folder, so units holds exactly the one login flow.
        compose.waitForIdle()
        val flow = store.units.value.single()
        val history = LocalHistoryStore.open(flow.id)
        // The same old and new text is recorded twice; the assertion requires that only one
        // version is kept.
        history.record(flow.id, "launchApp\n", file.readText())
        history.record(flow.id, "launchApp\n", file.readText())
        assertEquals(1, history.versionsOf(flow.id).size, "an unchanged text is kept once")

        // Setting panel recomposes and opens the popup. The wait looks for the "+" row of the line
        // that the current file has and the kept version lacks.
        panel = buildLocalHistoryView(history, FlowFileIndex(flow.id, "login.ds", file), scope) { device }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("+ tap \"Sign in\"").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Revert to this version").performClick()
        // Revert writes on scope, so the file is only read back after every child job has
        // finished.
        runBlocking { job.children.forEach { it.join() } }
        assertEquals("launchApp\n", file.readText())
    }

    @Test
    fun gitHistoryListsTheCommitsThatTouchTheFile() = runBlocking {
        val file = File(root, "flows/login.ds").apply { parentFile.mkdirs(); writeText("one\n") }
        // Runs git inside root with a fixed identity, so commits need no global config. check
        // fails the test on any nonzero exit code.
        fun git(vararg args: String) = check(ProcessBuilder(listOf("git", "-C", root.path, "-c", "user.name=t", "-c", "user.email=t@t") + args).start().waitFor() == 0)
        git("init", "-q")
        git("add", "."); git("commit", "-q", "-m", "first")
        file.writeText("two\n")
        git("commit", "-q", "-am", "second")

        var shown: HistoryPanel? = null
        val actions = buildFileActions(
            FlowFileIndex("id", "flows/login.ds", file),
            FlowContext(scope, null, ChainLinkSession(root), ""),
            buildHistoryView = { error("not the local history") },
        ) { shown = it }
        assertEquals(file, actions.file)
        assertNotNull(actions.showGitHistory).invoke()
        // Rows come newest first. The text after the last " · " in each label is the commit
        // message.
        val rows = shown!!.load()
        assertEquals(listOf("second", "first"), rows.map { it.label.substringAfterLast(" · ") })
        // For the newest commit, the diff pairs the text before it with the text after it.
        assertEquals("one\n" to "two\n", shown!!.loadDiff(rows.first()))
    }

    @Test
    fun theFlowIndexTheStoreWritesReadsBack() {
        // Deletes any projects list left in the data dir before the project is created.
        File(AppPaths.dataDir, "projects.json").delete()
        val parent = Files.createTempDirectory("index").toFile()
        val repo = ProjectRepository { _, _ -> }
        repo.createProject("Indexed", parent)
        File(parent, "Indexed/smoke").mkdirs()
        File(parent, "Indexed/smoke/login.ds").writeText("launchApp\n")
        val storage = ProjectStorages.forProject("Indexed")
        // Building the store scans the project; the index that FlowFileIndex.load then reads must
        // match the store's unit.
        val store = AppStore(
            storage.dirs(), storage.views(), { "Indexed" }, { emptyList<ReportState>() }, { ReportState("Default") },
            { SummaryState() }, { ParamCatalog(emptyList(), emptyMap(), "Default") }, { storage.dirs().path }, { null },
            storage.configs(), storage.logs(), "Indexed",
        )
        val index = FlowFileIndex.load("Indexed")
        val entry = index.values.single()
        assertEquals(store.units.value.single().id, entry.id)
        // unitName is the file's path relative to the project folder.
        assertEquals("smoke/login.ds", entry.unitName)
        assertEquals(File(parent, "Indexed/smoke/login.ds"), entry.file)
    }

    @Test
    fun diffLinesKeepsWhatIsCommon() {
        // Common lines "a" and "c" stay as ' ', "b" is marked '-' and "d" '+', all in the order
        // they occur.
        assertEquals(
            listOf(' ' to "a", '-' to "b", ' ' to "c", '+' to "d"),
            diffLines(listOf("a", "b", "c"), listOf("a", "c", "d")),
        )
    }
}
