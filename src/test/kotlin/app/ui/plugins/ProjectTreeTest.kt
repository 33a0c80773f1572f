/*
 * Tests the project tree's commands without clicking through the tree. Setup writes a three-flow
 * project to a temporary folder, opens a test store on it and composes the screen state only to
 * get its commands. The tests call delete, move, rename, pin and scenario opening directly, then
 * check the disk, the store's flows and the notifications collected from AppNotifications, and
 * they run a toast's action to undo. The last two tests call the name-clash helpers and the
 * scenario opener with EffectBus directly.
 */
package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import ge.devtool.app.plugin.api.ScenarioRequest
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProjectTreeTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The project goes in a shop subfolder of a fresh temporary directory.
     */
    private val root = Files.createTempDirectory("tree").toFile().resolve("shop")
    private val posted = mutableListOf<Notification>()
    private lateinit var listening: Job
    private lateinit var store: AppStore
    private lateinit var device: DeviceState

    @Before
    fun openProject() {
        listOf("a/login.ds", "a/home.ds", "b/login.ds").forEach { File(root, it).apply { parentFile.mkdirs() }.writeText("launchApp\n") }
        store = openTestStore(root)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        compose.setContent { device = rememberScreenState(store, chain) }
        compose.waitForIdle()
        // Listening starts after composition, so only notifications from the test's own actions
        // are collected.
        listening = GlobalScope.launch(Dispatchers.Unconfined) { AppNotifications.events.collect { posted += it } }
    }

    @After
    fun stopListening() = listening.cancel()

    private fun flow(path: String) = store.units.value.single { it.file == File(root, path) }

    @Test
    fun deletingAFlowOffersAnUndoThatBringsItBack() {
        val home = flow("a/home.ds")
        device.commands.removeUnit(home.id)
        assertFalse(File(root, "a/home.ds").exists())
        val toast = posted.single { it.title == "Deleted unit 'home'" }
        // Runs the toast's Undo action directly instead of clicking it.
        toast.action!!.action()
        assertEquals("launchApp\n", File(root, "a/home.ds").readText())
        assertEquals(home.id, flow("a/home.ds").id, "the flow keeps its id")
        assertTrue(posted.any { it.title == "Restored unit 'home'" })
    }

    @Test
    fun movingOntoATakenNameWarnsAndLeavesTheFlowWhereItWas() {
        val login = flow("a/login.ds")
        val home = flow("a/home.ds")
        // Moves both of a's flows to b: login clashes with b/login.ds and stays put, while home
        // moves, yet the move toast still reads Moved 2 units.
        device.commands.projectActions.moveFolders(listOf(login.id, home.id), emptyList(), true, login.group, "b")
        assertTrue(File(root, "a/login.ds").exists())
        assertTrue(File(root, "b/home.ds").exists())
        assertTrue(posted.any { it.title == "Not moved: the folder already has a unit named login.ds." })

        // The move's toast takes it back.
        posted.single { it.title == "Moved 2 units" }.action!!.action()
        assertTrue(File(root, "a/home.ds").exists())
        assertFalse(File(root, "b/home.ds").exists())
    }

    @Test
    fun aFolderCannotGoIntoItselfAndPinsAndRenamesFollowTheRules() {
        File(root, "a/inner").mkdirs()
        // Refreshes so that the store sees the new empty folder before the move is tried.
        store.refreshAll()
        // A refused folder move returns its message instead of posting it.
        val refused = device.commands.projectActions.moveFolders(emptyList(), listOf("a"), true, "", "a/inner")
        assertEquals("A folder can't go into itself or a folder inside it.", refused)
        assertTrue(File(root, "a/home.ds").exists())

        val home = flow("a/home.ds")
        // Login differs from login.ds's name only in case and is still refused, so the rename
        // check ignores case.
        device.commands.renameUnit(home.id, "Login")
        assertTrue(posted.any { it.title == "Not renamed. Another unit in this folder has this name." })
        // Renaming to start gives start.ds: the extension is added and the id is kept.
        device.commands.renameUnit(home.id, "start")
        assertEquals(home.id, flow("a/start.ds").id)

        device.commands.pin(home.id)
        // Pinning twice leaves a single entry.
        device.commands.pin(home.id)
        assertEquals(listOf(home.id), store.listItems.value)
        device.commands.unpin(home.id)
        assertTrue(store.listItems.value.isEmpty())
    }

    @Test
    fun nameClashesAndMoveWarningsReadAsTheRulesSay() {
        // No names give no message; five names list the first three and count the rest.
        assertEquals(null, MoveWarnings.conflictMessage("unit", "folder", emptyList()))
        assertEquals(
            "Not moved: the module already has chains named a, b, c and 2 more.",
            MoveWarnings.conflictMessage("chain", "module", listOf("a", "b", "c", "d", "e")),
        )
        val files = store.units.value
        val login = flow("a/login.ds")
        // A case-only match with b/login.ds counts as a conflict, while the unit's own name in its
        // own folder does not, because the unit whose id is passed last is not counted against
        // itself.
        assertEquals(flow("b/login.ds"), NameValidator.findNameConflict(files, "x", "b", "LOGIN.ds", login.id))
        assertEquals(null, NameValidator.findNameConflict(files, "x", "a", login.displayName, login.id))
    }

    @Test
    fun aScenarioAPluginAsksForIsMadeAndOpenedOnceAScreenCanOpenIt() {
        val ran = mutableListOf<String>()
        val screen = object : EffectBus.EffectListener {
            override val destinations = emptyList<EffectBus.Destination>()
            override fun execute(command: String): String? = null.also { ran += command }
        }
        val login = flow("a/login.ds")
        val id = ScenarioOpener.openScenario(store, "shop", ScenarioRequest("Smoke", listOf(login.id))).getOrThrow()
        assertEquals(listOf(login.id), store.scenarios.value.single { it.id == id }.items)
        // While no listener is registered, the open command waits in the inbox under its own key.
        assertEquals("scenario:$id", EffectBus.inbox().lookup("scenario:$id"), "it waits while no screen is there")
        // Registering a listener delivers the queued command at once and clears its inbox entry.
        EffectBus.register(screen)
        try {
            assertTrue("scenario:$id" in ran)
            assertEquals(null, EffectBus.inbox().lookup("scenario:$id"))
            // Scenario names clash ignoring case, and an unknown flow id is rejected with a
            // message instead of being dropped.
            assertEquals("Another scenario has the name smoke.", ScenarioOpener.openScenario(store, "shop", ScenarioRequest("smoke")).exceptionOrNull()?.message)
            assertEquals("This project has no flow nope.", ScenarioOpener.openScenario(store, "shop", ScenarioRequest("Other", listOf("nope"))).exceptionOrNull()?.message)
        } finally {
            // Unregistered in finally so the shared EffectBus keeps no listener from this test.
            EffectBus.unregister(screen)
        }
    }
}
