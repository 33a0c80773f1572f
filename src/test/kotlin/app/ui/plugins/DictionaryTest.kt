/*
 * Runs end to end over a temporary project holding one .ds flow and a project file with a glossary
 * entry and a Smoke scenario. The test opens the project through ProjectRepository, shows the
 * Flows screen and checks the editor's styling and glossary popup. It then edits a scenario step
 * and the glossary value in the Dictionary tab. Finally it checks that both edits reach the store
 * and that the old value is kept in LocalHistoryStore.
 */
package app.ui.plugins

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextDecoration
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DictionaryTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theEditorMarksGlossaryWordsAndTheDictionaryTabWritesStepsAndEntriesBackWithHistory() {
        // The nanoTime suffix makes the folder name unique, and that name keys both the project
        // list and the history.
        val root = Files.createTempDirectory("dict").toFile().resolve("dict${System.nanoTime()}").apply { mkdirs() }
        File(root, "login.ds").writeText("# sign in\ntap greeting\n")
        File(root, AppStore.PROJECT_FILE).writeText(
            """{"glossary":[{"key":"greeting","label":"Greeting","value":"Hello"}],"scenarios":[{"id":"s1","name":"Smoke","items":["f1","f2"]}]}""",
        )
        // The screen is keyed by the open project's name, which must be listed.
        val projects = ProjectRepository { _, _ -> }
        projects.openProject(root).getOrThrow()
        val store = openTestStore(root)
        compose.showFlows(store, "Smoke", projects)

        // The .ds text is styled, its glossary word underlined; with the caret on it, a popup shows it.
        compose.onNodeWithText("login").performClick()
        // In "# sign in\ntap greeting\n", greeting spans offsets 14 to 22, so a caret at 16 sits
        // on it and the popup shows its value.
        compose.onNodeWithTag("editor.text").performTextInputSelection(TextRange(16))
        compose.onNodeWithText("Hello").assertExists()
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithTag("editor.text").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val spans = layouts.single().layoutInput.text.spanStyles
        assertTrue(spans.any { it.start == 14 && it.end == 22 && it.item.textDecoration == TextDecoration.Underline })
        // The comment line "# sign in" covers offsets 0 to 9 and gets its own span.
        assertTrue(spans.any { it.start == 0 && it.end == 9 })

        // A step's Edit opens the Dictionary tab, where the step and the entry are edited.
        compose.onNode(hasText("Smoke") and !hasTestTag("tree.scenario.s1")).performClick()
        compose.onAllNodesWithText("Edit")[2].performClick()
        compose.onNodeWithTag("dictionary.value.scenario::s1/1").performTextReplacement("f3")
        compose.onAllNodesWithText("Save")[2].performClick()
        // The save replaces the step at index 1, so the items go from f1, f2 to f1, f3.
        compose.waitUntil(10_000) { store.scenarios.value.single().items == listOf("f1", "f3") }
        compose.onNodeWithTag("dictionary.value.greeting").performTextReplacement("Hi")
        compose.onAllNodesWithText("Save")[0].performClick()
        compose.waitUntil(10_000) { store.entries.value.single().value == "Hi" }
        compose.waitForIdle()
        val history = LocalHistoryStore.open(root.name)
        // The overwritten value Hello is the single saved version of greeting.
        assertEquals("Hello", history.versionsOf("greeting").single().let(history::readContent))
        // Removed so the project list doesn't keep this temporary folder.
        projects.removeProject(root.name)
    }
}
