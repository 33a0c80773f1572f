/*
 * Exercises the Flows screen's project column end to end on a project inside a real git
 * repository. Before each test, setup creates a temporary repository and a project with one
 * module, one chain, one scenario and three flow files in two folders, committed twice so that one
 * file has history. It then composes the full plugin screen and switches to the Flows page through
 * the action dispatcher. The tests work through tree rows tagged by kind and id, context menus,
 * key input on the tree and the command palette, then check the files on disk, the notifications
 * collected from AppNotifications and the stores' flows.
 */
package app.ui.plugins

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.withKeyDown
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Flows screen's project column, in the workspace as the window shows it, on a project in a git repository. */
@OptIn(ExperimentalTestApi::class)
class ProjectColumnTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The nanoTime suffix gives each test instance its own project name.
     */
    private val name = "Tree" + System.nanoTime()
    private val repoDir = Files.createTempDirectory("tree-repo").toFile()
    /**
     * The project folder is a child of the repository, so git commands run with -C on repoDir see
     * its files.
     */
    private val root = File(repoDir, name)
    private val posted = mutableListOf<Notification>()
    /**
     * Starts when the instance is built, before setup, and runs on the Unconfined dispatcher, so
     * each notification is appended as soon as it is emitted and tests can assert on posted right
     * after an action.
     */
    private val listening = GlobalScope.launch(Dispatchers.Unconfined) { AppNotifications.events.collect { posted += it } }
    private lateinit var store: AppStore

    /**
     * Passes a fixed author on every call so commits succeed without any user configuration, and
     * check fails the test when git exits non-zero.
     */
    private fun git(vararg args: String) =
        check(ProcessBuilder(listOf("git", "-C", repoDir.path, "-c", "user.name=t", "-c", "user.email=t@t") + args).start().waitFor() == 0)

    @Before
    fun openProject() {
        git("init", "-q")
        val repository = ProjectRepository { _, _ -> }
        repository.createProject(name, repoDir)
        // Writes a project file with one module, one scenario and one chain under module m; these
        // ids make up the row tags checked in the first test.
        File(root, AppStore.PROJECT_FILE).writeText(
            """{"modules": [{"id": "m", "name": "Core"}], "scenarios": [{"id": "s", "name": "Nightly"}],
                "chains": [{"id": "c", "name": "Release", "parentPath": "m"}]}""",
        )
        // Both folders get a login.ds, which the cut-and-paste test uses for its name clash.
        listOf("smoke/login.ds", "smoke/home.ds", "other/login.ds").forEach { File(root, it).apply { parentFile.mkdirs() }.writeText("one\n") }
        git("add", "."); git("commit", "-q", "-m", "first")
        // The second commit changes only smoke/login.ds, so that file has two commits and reads
        // two, while the other files read one.
        File(root, "smoke/login.ds").writeText("two\n")
        git("commit", "-q", "-am", "second")
        store = open(name)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        compose.setContent {
            PluginScreen(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), {}, repository, {}, NavigationActions())
        }
        compose.waitForIdle()
        // Switches to the Flows page; setup then waits up to 20 seconds for the projectTree tag,
        // so every test starts with the tree on screen.
        ActionDispatcher.dispatch(ActionId.GO_FLOWS)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("projectTree").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun close() {
        listening.cancel()
        // Removes both the original name and the -r name that the rename test gives the project,
        // so either one is cleaned up.
        listOf(name, "$name-r").forEach(ProjectRepository { _, _ -> }::removeProject)
    }

    /** The listed project [project]'s store, as a session opens it. */
    private fun open(project: String): AppStore {
        // Used both for the first open and for reopening after a rename, so both stores read the
        // same persisted ids and pins from the project's storage.
        val storage = ProjectStorages.forProject(project)
        return AppStore(
            storage.dirs(), storage.views(), { project }, { emptyList<ReportState>() }, { ReportState("Default") },
            { SummaryState() }, { ParamCatalog(emptyList(), emptyMap(), "Default") }, { storage.dirs().path }, { null },
            storage.configs(), storage.logs(), project,
        )
    }

    /**
     * single fails the test unless exactly one listed unit has that file.
     */
    private fun flow(path: String) = store.units.value.single { it.file == File(root, path) }

    /**
     * Rows are tagged tree.<kind>.<id>, so a flow row is found by its unit id, not its file name.
     */
    private fun row(kind: String, id: String) = compose.onNodeWithTag("tree.$kind.$id")

    private fun menu(kind: String, id: String, item: String) {
        row(kind, id).performMouseInput { rightClick() }
        // onLast takes the last match in the semantics tree, which skips any earlier node with the
        // same text.
        compose.onAllNodesWithText(item).onLast().performClick()
    }

    /** Types [new] over [old] in the rename dialog and confirms. */
    private fun renameTo(old: String, new: String) {
        // Finds the dialog's field by its current text and replaces that text whole.
        compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
        compose.onAllNodesWithText("Rename").onLast().performClick()
    }

    /**
     * Key input goes to the tree node itself; with ctrl, the key is pressed while left Control is
     * held.
     */
    private fun keys(key: Key, ctrl: Boolean = false) = compose.onNodeWithTag("projectTree").performKeyInput {
        if (ctrl) withKeyDown(Key.CtrlLeft) { pressKey(key) } else pressKey(key)
    }

    @Test
    fun theTreeListsModulesChainsFoldersFlowsAndScenariosAndTheToggleHidesIt() {
        row("module", "m").assertExists()
        row("chain", "c").assertExists()
        row("folder", "smoke").assertExists()
        row("folder", "other").assertExists()
        row("flow", flow("smoke/home.ds").id).assertExists()
        row("scenario", "s").assertExists()

        // The command palette's Toggle project column hides it and shows it again.
        repeat(2) { time ->
            ActionDispatcher.dispatch(ActionId.OPEN_DIALOG)
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Toggle project column").fetchSemanticsNodes().isNotEmpty() }
            // The row is matched by both its text and the palette.row tag, so no other node with
            // the same text gets the click.
            compose.onNode(hasText("Toggle project column") and hasTestTag("palette.row")).performClick()
            // On the first pass the tree must disappear and on the second it must come back, which
            // the comparison with time == 0 expresses.
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("projectTree").fetchSemanticsNodes().isEmpty() == (time == 0) }
        }
    }

    @Test
    fun deleteFromTheTreeThenItsUndoKeyBringsTheFlowBack() {
        val home = flow("smoke/home.ds")
        // Delete acts on the selected row, so the row is clicked first.
        row("flow", home.id).performClick()
        keys(Key.Delete)
        // The file and the Undo notification are checked at once; only the row's removal from the
        // tree needs a wait.
        assertFalse(File(root, "smoke/home.ds").exists())
        assertTrue(posted.any { it.title == "Deleted unit 'home'" && it.action?.label == "Undo" })
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("tree.flow.${home.id}").fetchSemanticsNodes().isEmpty() }

        // Ctrl+Z on the tree undoes the delete and restores the file with its original content.
        keys(Key.Z, ctrl = true)
        assertEquals("one\n", File(root, "smoke/home.ds").readText())
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("tree.flow.${home.id}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cutAndPasteOntoAFolderWithThatNameWarnsAndMovesNothing() {
        val login = flow("other/login.ds")
        row("flow", login.id).performClick()
        keys(Key.X, ctrl = true)
        row("folder", "smoke").performClick()
        // other/login.ds is pasted onto smoke, which already holds a login.ds, so the paste is
        // refused and both files keep their contents.
        keys(Key.V, ctrl = true)
        assertTrue(posted.any { it.title == "Not moved: the folder already has a unit named login.ds." })
        assertEquals("one\n", File(root, "other/login.ds").readText())
        assertEquals("two\n", File(root, "smoke/login.ds").readText())

        // Cut and paste of a flow whose name is free moves it.
        val home = flow("smoke/home.ds")
        row("flow", home.id).performClick()
        keys(Key.X, ctrl = true)
        row("folder", "other").performClick()
        keys(Key.V, ctrl = true)
        assertTrue(File(root, "other/home.ds").exists())
        assertFalse(File(root, "smoke/home.ds").exists())
    }

    @Test
    fun aSavedEditLeavesALocalVersionThatRevertBringsBackKeepingTheTextItReplaced() {
        val login = flow("smoke/login.ds").id
        row("flow", login).performClick()
        // Selecting the flow opens its text in an editor field; the wait looks for the field that
        // holds the committed text two.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("two\n")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("two\n")).performTextReplacement("three\n")
        // Replacing the text writes it to disk with no separate save step, as the read right after
        // shows.
        assertEquals("three\n", File(root, "smoke/login.ds").readText())

        compose.waitUntil(20_000) { compose.onAllNodesWithText("Local History").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Local History").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Revert to this version").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Revert to this version").performClick()
        compose.waitUntil(20_000) { File(root, "smoke/login.ds").readText() == "two\n" }
        // The editor shows the version brought back.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("two\n")).fetchSemanticsNodes().isNotEmpty() }
        // The local history still holds three, the text that the revert replaced.
        val history = LocalHistoryStore.open(login)
        assertTrue(history.versionsOf(login).any { history.readContent(it) == "three\n" })
    }

    @Test
    fun aFlowRenamedToANameWithItsExtensionEndsWithItOnce() {
        menu("flow", flow("smoke/home.ds").id, "Rename")
        // The new name already ends in .ds, and the file check shows the extension is not added a
        // second time.
        renameTo("home.ds", "start.ds")
        assertTrue(File(root, "smoke/start.ds").isFile)
    }

    @Test
    fun aRenamedProjectKeepsItsFlowIdsAndPins() {
        val login = flow("smoke/login.ds").id
        // The flow is pinned first, so the test can check that the project rename keeps the pin.
        menu("flow", login, "Pin")
        // The first node reading Rename opens the dialog holding the project's name, which
        // renameTo then looks up by that text.
        compose.onAllNodesWithText("Rename").onFirst().performClick()
        renameTo(name, "$name-r")
        // Reopening under the new name must give the same unit id for the same file, and a pin
        // list holding it.
        val renamed = open("$name-r")
        assertEquals(login, renamed.units.value.single { it.file == File(root, "smoke/login.ds") }.id)
        assertEquals(listOf(login), renamed.listItems.value)
    }

    @Test
    fun gitHistoryOfTheOpenFlowListsItsTwoCommits() {
        row("flow", flow("smoke/login.ds").id).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Git History").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Git History").performClick()
        // Each history line carries the author t that git() sets and the commit message, and
        // substring matching ignores the rest of the line.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("t · first", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("t · second", substring = true).assertExists()
        // The added line from the second commit's change.
        compose.onNodeWithText("+ two").assertExists()
    }
}
