/*
 * Drives the preset UI through the Compose test rule and checks the stores behind it. The first
 * test takes one preset through its whole life: it is created through the panel's actions and
 * dialog, renamed after a first try with a taken name, applied to devices by serial, and deleted,
 * with checks after each step against the preset store's flow and the panel's summaries. The
 * second test runs the same naming checks for run presets in their own form, reading the results
 * from the preset repository.
 */
package app.ui.plugins

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PresetsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aPresetIsCreatedRenamedRunOnADeviceAndDeleted() {
        val store = openRunProject()
        // The chain store gets a shared flow that the test never emits on, so no project event
        // reaches it here.
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val editor = SuiteEditorState()
        // Records each preset reference the section's open callback receives, so the test can
        // check that clicking a row's name opens that preset.
        val opened = mutableListOf<PresetRef>()
        // Both are lateinit because they are only assigned once the content composes, which is why
        // the actions below are built after waitForIdle.
        lateinit var device: DeviceState
        lateinit var panel: PresetPanelState
        compose.setContent {
            // The device list is replaced with a single known phone, so the picker and the
            // apply-by-serial step have one target.
            device = rememberScreenState(store, chain).copy(devices = listOf(standInPhone))
            panel = rememberPresetPanel(device, store)
            PresetSection(device, editor, store) { opened += it }
        }
        compose.waitForIdle()
        // This open callback does nothing, so every entry in opened comes from the section's own
        // callback.
        val actions = createPresetActions(device, editor, store) {}

        compose.runOnIdle { actions.onNewPreset() }
        compose.onNode(hasSetTextAction()).performTextInput("Smoke")
        compose.onNodeWithText("Create").performClick()
        // Two nodes read Scenario, and index 1 takes the second one in the tree, the one the
        // trailing comment ties to Checkout.
        compose.onAllNodesWithText("Scenario")[1].performClick() // Checkout
        // Clicking Nightly's name opens that chain through the callback instead of adding it,
        // which is why the saved preset holds only the Checkout pipeline.
        compose.onNodeWithText("Nightly").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(listOf(PresetRef(PresetKind.Chain, "c-nightly")), opened, "a row's name opens it")
        assertEquals(listOf(LinkItem("Smoke", null, listOf(PresetRef(PresetKind.Pipeline, "s-checkout")))), store.presetStore.presets.value)
        assertEquals(listOf(PresetSummary("Smoke", 1, null, "Smoke")), panel.presets)

        // Renaming goes through the editor; a name another preset has is refused.
        assertTrue(store.presetStore.matches(LinkItem("Other", null), null))
        compose.runOnIdle { actions.onSelectPreset("Smoke") }
        // The first text field is the name; it is cleared first because performTextInput inserts
        // text at the cursor and does not replace it.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Other")
        compose.onNodeWithText("Save").performClick()
        // Saving with a taken name keeps the editor open and shows this message, so the same field
        // can be tried again.
        compose.onNodeWithText("Another preset has this name.").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Checkout smoke")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // Compared as a set, so the check does not depend on the order in which the store keeps
        // its presets.
        assertEquals(setOf("Other", "Checkout smoke"), store.presetStore.presets.value.map { it.name }.toSet())

        // Applied to an online device it runs there; with none of the devices online the run dialog opens instead.
        actions.onApplyPresetTo("Checkout smoke", listOf("emulator-5554"))
        // The run is asynchronous; the wait ends when history has an entry and the session is no
        // longer busy, or fails after 20 seconds.
        compose.waitUntil(20_000) { store.session.history.value.isNotEmpty() && !store.session.isBusy() }
        assertEquals(listOf("Checkout" to "Pixel 8"), store.session.history.value.map { it.title to it.target })
        // A serial that matches no listed device takes the other branch: nothing runs, and the run
        // dialog opens with the preset's name filled in.
        actions.onApplyPresetTo("Checkout smoke", listOf("gone"))
        assertTrue(editor.runDialogOpen)
        assertEquals("Checkout smoke", editor.primaryText)

        compose.runOnIdle { actions.onSelectPreset("Checkout smoke") }
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Other"), store.presetStore.presets.value.map { it.name })
    }

    @Test
    fun aRunPresetIsMadeAndRenamedInItsFormAndATakenNameIsRefused() {
        val store = openRunProject()
        val chain = ChainStore(object : EventSource { override val events = MutableSharedFlow<ProjectEvent>() })
        val editor = SuiteEditorState()
        // Saves a record named Taken straight to the repository, so the form's rename has an
        // existing name to collide with.
        store.presetRepository.save(PresetRecord("Taken", SortOrder.DEFAULT, null, 0, false, true, 60, null))
        compose.setContent {
            val device = rememberScreenState(store, chain).copy(devices = listOf(standInPhone))
            PresetDialogHost(device, editor, store)
        }
        val actions = createDeviceActions(editor, store)
        // The actions run inside runOnIdle, so the dialog host has composed before onNew and
        // onEdit change the editor state.
        compose.runOnIdle { actions.onNew() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Quick")
        // Picking the phone by its label stores its serial, which the record below shows as
        // emulator-5554 in its third field.
        compose.onNodeWithText("Pixel 8").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // last() is the new record, because Taken was saved before it.
        assertEquals(PresetRecord("Quick", SortOrder.DEFAULT, "emulator-5554", 0, false, true, 60, null), store.presetRepository.presets.value.last())

        compose.runOnIdle { actions.onEdit("Quick") }
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Taken")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Another preset has this name.").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Nightly")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // The rename replaces Quick in place, so the order stays Taken and then the renamed
        // preset.
        assertEquals(listOf("Taken", "Nightly"), store.presetRepository.presets.value.map { it.name })
    }
}
