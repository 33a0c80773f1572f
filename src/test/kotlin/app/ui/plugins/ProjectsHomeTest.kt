/*
 * Tests the projects home screen and the project repository behind it: creating, listing, opening,
 * removing and renaming projects, the rules for project names, importing folders and zip archives,
 * and the prompt shown when a picked phone needs attention. Before each test the app's
 * projects.json is deleted, and the repository is built lazily on first use, so it starts from
 * that empty list. The UI tests compose ProjectsScreen with no project open, while the other tests
 * call the repository and importProject directly and check its state flow and the files under a
 * temporary home folder.
 */
package app.ui.plugins

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectsHomeTest {
    @get:Rule
    val compose = createComposeRule()

    private val repo by lazy { ProjectRepository { _, _ -> } }
    private val home = Files.createTempDirectory("home").toFile()

    @Before
    fun noProjectsYet() {
        File(AppPaths.dataDir, "projects.json").delete()
    }

    private fun project(path: String): File =
        File(home, path).apply { mkdirs(); File(this, AppStore.PROJECT_FILE).writeText("{}") }

    /** The projects home on [repo], with no project open. */
    private fun showHome() = compose.setContent {
        ProjectsScreen(
            ChainStore(object : EventSource { override val events = EventFlows.events() }),
            null, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), repo,
        )
    }

    @Test
    fun aBadNameIsRefusedAndAGoodOneIsCreatedListedAndOpened() {
        showHome()
        compose.onNodeWithText("No projects yet", substring = true).assertExists()
        compose.onNodeWithText("New project…").performClick()
        val name = compose.onAllNodes(hasSetTextAction()).onFirst()
        // A slash is refused while typing: the hint appears, and Create then adds nothing.
        name.performTextInput("shop/v2")
        compose.onNodeWithText("Use up to 64 characters", substring = true).assertExists()
        compose.onNodeWithText("Create").performClick()
        assertTrue(repo.state.value.projects.isEmpty())

        name.performTextClearance()
        name.performTextInput("Shop")
        // The second text field holds the parent folder; it is cleared first so that home.path
        // replaces what was there.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(home.path)
        compose.onNodeWithText("Create").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Shop"), repo.state.value.projects.map { it.id })
        assertEquals("Shop", repo.state.value.activeName)
        val folder = repo.state.value.projects.single().path!!
        // The project folder is the parent folder joined with the name.
        assertEquals(File(home, "Shop").absolutePath, folder)
        assertTrue(ProjectFinder.isProject(File(folder)))
        compose.onNodeWithText(folder).assertExists()

        // Remove takes the project off the list and clears the active project.
        compose.onNodeWithText("Remove").performClick()
        compose.waitForIdle()
        assertTrue(repo.state.value.projects.isEmpty())
        assertNull(repo.state.value.activeName)
    }

    @Test
    fun withNoProjectOpenTheMenusSettingsOpensThereOnThePageAsked() {
        showHome()
        compose.waitForIdle()
        ActionDispatcher.dispatch(ActionId.OPEN_APPEARANCE)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Theme, navigation and text size", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPickedPhoneThatAsksForSomethingCanBeLeftForTheHomeAndIsNotPickedAtTheNextStart() = runBlocking<Unit> {
        // Devices are read from the folder named by DEVTOOL_STUB_DEVICES, and the test fails at
        // once if the variable is unset.
        val root = File(System.getenv("DEVTOOL_STUB_DEVICES") ?: error("the tests run with stubs/ on PATH"))
        root.deleteRecursively()
        File(root, "android/ZY22").mkdirs()
        // One Android device whose state file reads unauthorized, so picking it makes the home
        // screen ask the user about it.
        File(root, "android/ZY22/state").writeText("unauthorized")
        DeviceStore.refresh().join()
        DeviceStore.select(DeviceStore.devices.value.single())
        showHome()
        compose.onNodeWithText("ZY22 needs you").assertExists()
        compose.onNodeWithText("Continue without it").performClick()
        compose.onNodeWithText("No projects yet", substring = true).assertExists()
        // After restore and a refresh no device is selected, so leaving the device at the prompt
        // was kept for the next start.
        DeviceStore.restore()
        DeviceStore.refresh().join()
        assertNull(DeviceStore.state().value.device())
        root.deleteRecursively()
    }

    @Test
    fun projectNamesFollowTheFileNameRulesAndAreUnique() {
        // Empty, blank, .git, either slash, a question mark and 65 characters all fail; 64
        // characters is the longest name accepted.
        listOf("", " ", ".git", "a/b", "a\\b", "what?", "x".repeat(65)).forEach { assertFalse(repo.isValidProjectName(it), it) }
        listOf("Shop", "my shop 2", "x".repeat(64)).forEach { assertTrue(repo.isValidProjectName(it), it) }
        repo.createProject("Shop", home)
        // Names are unique ignoring case, so shop clashes with Shop even in another folder.
        assertFailsWith<IllegalArgumentException> { repo.createProject("shop", File(home, "elsewhere")) }
        assertTrue(repo.rename("Shop", "Store").isSuccess)
        // Renaming the active project keeps it active under its new name.
        assertEquals("Store", repo.state.value.activeName)
    }

    @Test
    fun openingAFolderLooksAtWhatItHolds() {
        project("several/one")
        project("several/deep/two")
        // A folder that holds two projects is not imported; the result pairs a title with a
        // message that lists them by relative path, here deep/two and one.
        assertEquals(
            "Choose one project" to "This folder holds several projects: deep/two, one",
            importProject(repo, File(home, "several")),
        )
        assertTrue(repo.state.value.projects.isEmpty())

        // A null result means the folder was imported and its project made active.
        assertNull(importProject(repo, File(home, "several/deep")))
        assertEquals("two", repo.state.value.activeName)

        // A folder inside a project opens that project; a plain folder becomes a project itself.
        File(home, "several/one/flows").mkdirs()
        // A folder inside a project opens the project around it, here one.
        assertNull(importProject(repo, File(home, "several/one/flows")))
        assertEquals("one", repo.state.value.activeName)
        val plain = File(home, "plain").apply { mkdirs() }
        // A plain folder is made into a project named after the folder.
        assertNull(importProject(repo, plain))
        assertEquals("plain", repo.state.value.activeName)
        assertTrue(ProjectFinder.isProject(plain))
    }

    @Test
    fun importingAnArchiveUnpacksAndOpensIt() {
        val zip = File(home, "shared.zip")
        // The archive holds a shop folder with a project file and one flow.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("shop/${AppStore.PROJECT_FILE}")); out.write("{}".toByteArray())
            out.putNextEntry(ZipEntry("shop/login.ds")); out.write("launchApp\n".toByteArray())
        }
        assertTrue(repo.importFile(zip).isSuccess)
        assertEquals("shop", repo.state.value.activeName)
        // It unpacks next to the archive, into a folder named after it, here home/shared.
        assertEquals("launchApp\n", File(home, "shared/shop/login.ds").readText())
        assertTrue(repo.importFile(zip).isFailure, "the folder it unpacks to exists now")
        // Any file whose name does not end in .zip is rejected with this message, even though
        // notes.txt was never written.
        assertEquals("notes.txt is not a project archive (.zip).", repo.importFile(File(home, "notes.txt")).exceptionOrNull()?.message)
    }
}
