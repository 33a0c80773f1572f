/*
 * Drives the app's navigator through EffectBus and checks where each command leads. showFlowScreen
 * writes a small project into a temp directory, opens a store on it and composes FlowScreen beside
 * EditorContent. go then sends command strings to whatever listener EffectBus holds at that
 * moment. The tests read the shared TabsState and SuiteEditorState fields to see the result, or
 * compare the error text returned for a command the navigator refuses. The listener exists only
 * while FlowScreen is composed, so showFlowScreen must run before go, and hiding the screen must
 * leave the bus with no listener.
 */
package app.ui.plugins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NavigationTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Both states are handed to FlowScreen and EditorContent, so the assertions read navigation
     * results straight from these fields.
     */
    private val tabs = TabsState(TabsSnapshot(), false)
    private val editor = SuiteEditorState()
    /**
     * Assigned by showFlowScreen; every test calls it before reading store.
     */
    private lateinit var store: AppStore

    /** A project with two flows named "login" and one "home"; FlowScreen registers the navigator while [shown]. */
    private fun showFlowScreen(project: String = "{}"): (Boolean) -> Unit {
        // The project sits in a subfolder of a fresh temp directory, so each call starts from
        // files no other test has touched.
        val root = Files.createTempDirectory("nav").toFile().resolve("shop")
        // Two files share the base name login in different folders, giving two units with one
        // name; the second test expects those to be reachable only by id.
        listOf("smoke/login.ds", "extra/login.ds", "home.ds").forEach { File(root, it).apply { parentFile.mkdirs() }.writeText("open app\n") }
        // The project JSON defaults to "{}"; the schedule test passes scenarios and tags through
        // this parameter.
        File(root, AppStore.PROJECT_FILE).writeText(project)
        store = openTestStore(root)
        // Nothing ever emits on this local flow, so no project event changes the chains during a
        // test.
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val params = CaseLinkParams(store, chain, AppProfiles(null), PanelState(null), ScreenTheme(null), NavigationActions(), ProjectRepository { _, _ -> }, {}, {})
        // Compose state, so flipping it through the returned function takes FlowScreen, and the
        // navigator it registers, out of the composition.
        var shown by mutableStateOf(true)
        compose.setContent {
            val device = rememberScreenState(store, chain)
            if (shown) FlowScreen(tabs, editor, device, params, emptyList(), null)
            EditorContent(device, tabs, editor, params)
        }
        compose.waitForIdle()
        return { shown = it }
    }

    /**
     * Runs the command on the UI thread once Compose is idle, since the listener changes Compose
     * state, then waits for recomposition so callers see the outcome. A null result means the
     * command was served; a string says why it wasn't. The !! throws when no listener is
     * registered.
     */
    private fun go(command: String): String? {
        var result: String? = null
        compose.runOnIdle { result = EffectBus.listener()!!.execute(command) }
        compose.waitForIdle()
        return result
    }

    @Test
    fun aCommandThroughTheBusOpensItsDestination() {
        val show = showFlowScreen()
        // single throws unless exactly one unit is named home.
        val home = store.units.value.single { it.name == "home" }.id
        assertNull(go("unit:home"))
        assertEquals(PipelineSelection.FlowRef(home), tabs.selection)
        assertEquals(listOf(home), tabs.tabs)
        assertEquals(Screen.Flows, tabs.screen)
        assertNull(go("settings:storage"))
        assertTrue(editor.tab == "storage" && editor.settingsOpen)
        assertNull(go("palette"))
        assertTrue(editor.paletteOpen)
        // Any command first brings the panels back to rest.
        assertNull(go("home"))
        assertTrue(!editor.paletteOpen && !editor.settingsOpen && tabs.screen == Screen.Home)
        // Removing FlowScreen must unregister the navigator, so the bus ends up with no listener.
        show(false)
        compose.waitForIdle()
        assertNull(EffectBus.listener())
    }

    @Test
    fun sharedLabelsAreAddressedByIdAndBadCommandsSayWhy() {
        showFlowScreen()
        val logins = store.units.value.filter { it.name == "login" }.map { it.id }
        // The destinations list carries the ids the navigator accepts: a name shared by two units
        // appears only as unit:<id>.
        val ids = EffectBus.listener()!!.destinations.map { it.id }
        assertTrue("unit:home" in ids && logins.all { "unit:$it" in ids } && "unit:login" !in ids)
        // The plugins dialog is listed only while its callback exists.
        assertTrue("plugins" !in ids && "settings:privacy" in ids)
        // A name matching two units is refused with the count rather than resolved to either one;
        // the id then opens the second login unit.
        assertEquals("2 units are named 'login': use the id from ui_destinations.", go("unit:login"))
        assertNull(go("unit:${logins[1]}"))
        assertEquals(PipelineSelection.FlowRef(logins[1]), tabs.selection)
        assertEquals("No chain 'x'. Call ui_destinations.", go("chain:x"))
        assertEquals("Unknown destination 'nowhere'. Call ui_destinations.", go("nowhere"))
        assertEquals("Unknown settings page 'nope'. Call ui_destinations.", go("settings:nope"))
        assertEquals("Use schedule:<unit|scenario|chain>:<name>.", go("schedule:widget:x"))
        assertEquals("Only scenarios and chains have a schedule.", go("schedule:unit:home"))
        assertEquals("The Plugins dialog is turned off.", go("plugins"))
        assertEquals("Plugin 'net' isn't enabled. Enable it in the Plugins dialog.", go("plugin:net"))
        // The inspector belongs to a unit's editor: after noSelection it is refused, and after
        // unit:home it is accepted and expands the panel.
        assertNull(go("noSelection"))
        assertEquals("Open a unit first (unit:<name>): the inspector is part of its editor.", go("inspector"))
        assertNull(go("unit:home"))
        assertNull(go("inspector"))
        assertTrue(tabs.panelExpanded)
    }

    @Test
    fun scheduleOpensTheTypePickerAndAPickSetsTheKind() {
        // The project seeds one scenario with id s1 and two tags, which the type picker offers as
        // choices.
        showFlowScreen("""{"scenarios":[{"id":"s1","name":"Smoke"}],"tags":["nightly","smoke"]}""")
        assertNull(go("schedule:scenario:Smoke"))
        assertEquals(PipelineSelection.PipelineRef("s1"), tabs.selection)
        compose.onNodeWithText("Scenario · Smoke").assertExists()
        // Picking a tag in the picker writes it as the scenario's first tag and leaves
        // editor.selectedFilter unset.
        compose.onNodeWithText("nightly").performClick()
        compose.waitForIdle()
        assertEquals("nightly", store.scenarios.value.single().tags.first())
        assertNull(editor.selectedFilter)
    }
}
