package app.ui.plugins

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DictionaryTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun thePanelListsEntriesAndSlotsAndWritesThemBackWithHistory() {
        val root = Files.createTempDirectory("dict").toFile().resolve("dict${System.nanoTime()}").apply { mkdirs() }
        File(root, AppStore.PROJECT_FILE).writeText(
            """{"glossary":[{"key":"greeting","label":"Greeting","value":"Hello"}],"scenarios":[{"id":"s1","name":"Smoke","items":["f1","f2"]}]}""",
        )
        // The screen is keyed by the open project's name, which must be listed.
        val projects = ProjectRepository { _, _ -> }
        projects.openProject(root).getOrThrow()
        val store = openTestStore(root)
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        var panel: DictionaryPanelState? = null
        var styled: AnnotatedString? = null
        var plain: AnnotatedString? = AnnotatedString("")
        compose.setContent {
            Screen(flowId = root.name, request = rememberScreenState(store, chain), licenseStatus = null, selection = null, palette = null) {
                panel = LocalStyles.panelStateLocal().current
                styled = LocalLambdaCache.local().current?.annotate("a.ds", "- tapOn: \"Login\"")
                plain = LocalLambdaCache.local().current?.annotate("a.txt", "tapOn: x")
            }
        }
        compose.waitForIdle()
        assertEquals(listOf("greeting", "scenario::s1/0", "scenario::s1/1"), panel!!.tabs.map { it.id })
        assertEquals("Smoke › f2", panel!!.tabs.last().label)
        assertEquals(2, styled!!.spanStyles.size)
        assertNull(plain)

        compose.runOnIdle { panel!!.write("greeting", "Hi") }
        compose.waitForIdle()
        assertEquals("Hi", store.entries.value.single().value)
        val history = LocalHistoryStore.open(root.name)
        assertEquals("Hello", history.versionsOf("greeting").single().let(history::readContent))

        compose.runOnIdle { panel!!.write("scenario::s1/1", "f3") }
        compose.waitForIdle()
        assertEquals(listOf("f1", "f3"), store.scenarios.value.single().items)
        // An id of neither kind goes to the glossary; an unknown key changes nothing.
        compose.runOnIdle { panel!!.write("missing", "x") }
        assertEquals(listOf("greeting"), store.entries.value.map { it.key })
        projects.removeProject(root.name)
    }
}
