/*
 * Draws the Flows screen's project column and sends every edit made in it through device.commands.
 * Each tree row is keyed by a TreeItem of kind and id. The composable remembers the selected row,
 * the clipboard (an item plus whether it was cut), a pending rename and a pending move or module
 * pick, and the context menu, the key handler and the dialogs all read and change that same state.
 * folderOf and moduleOf turn a row into the folder and module that new, pasted or moved items go
 * to. The Changes section lists git status lines, and exportProject writes the workspace JSON into
 * the data folder.
 */
package app.ui.plugins

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.DialogSurface
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId
import java.io.File

/** A row of the project tree: a "module", "folder", "flow", "scenario" or "chain", by id. */
private data class TreeItem(val kind: String, val id: String)

/**
 * The Flows screen's project column: the project (rename, reveal, export), its changes in git
 * while [TabsState.columnMode] asks for them, the open flow's history, and the tree of modules (with
 * their chains), folders, flows and scenarios as the store holds them. Rows, their menus and the
 * "Project tree" keys act through [DeviceState.commands].
 */
@Composable
fun ProjectColumn(device: DeviceState, tabs: TabsState, params: CaseLinkParams, state: FlowScreenState, modifier: Modifier = Modifier) {
    val commands = device.commands
    val scope = rememberCoroutineScope()
    /**
     * open() requests this focus so that the tree column's key handler receives the next key
     * press.
     */
    val focus = remember { FocusRequester() }
    var selected by remember { mutableStateOf<TreeItem?>(null) }
    /**
     * The copied or cut row, paired with true when it was cut; it is cleared only after a cut is
     * pasted, so a copy can be pasted again and again.
     */
    var clip by remember { mutableStateOf<Pair<TreeItem, Boolean>?>(null) }
    /**
     * The item being renamed and the name the dialog starts with; the project's own Rename button
     * puts a TreeItem of kind "project" here.
     */
    var renaming by remember { mutableStateOf<Pair<TreeItem, String>?>(null) }
    /**
     * The first value is "move" or "module", which decides which choices the picker dialog lists.
     */
    var picking by remember { mutableStateOf<Pair<String, TreeItem>?>(null) }
    var newName by remember { mutableStateOf("") }
    /**
     * Null when the screen has no project, which hides the project heading and its buttons.
     */
    val project = state.project?.let { buildRenameState(it, params.resourceProvider, scope, device) }
    val fileActions = LocalHandlers.local().current
    val flow = { id: String -> device.findFlow(id) }
    /**
     * A folder row is its own folder, and a flow or scenario gives its parent folder; modules,
     * chains and no selection give null, the same value the move dialog offers as "Project top".
     */
    val folderOf: (TreeItem?) -> String? = { item ->
        when (item?.kind) {
            "folder" -> item.id
            "flow" -> flow(item.id)?.parentPath
            "scenario" -> device.findScenario(item.id)?.parentPath
            else -> null
        }
    }
    /**
     * A folder gives its defaultValue, a flow its group (an empty group becomes null so that
     * callers can fall back), a chain its parentPath because chains hang under modules, and a
     * scenario its moduleId.
     */
    val moduleOf: (TreeItem?) -> String? = { item ->
        when (item?.kind) {
            "module" -> item.id
            "folder" -> device.folders.firstOrNull { it.id == item.id }?.defaultValue
            "flow" -> flow(item.id)?.group?.takeIf { it.isNotEmpty() }
            "chain" -> device.findChain(item.id)?.parentPath
            "scenario" -> device.findScenario(item.id)?.moduleId
            else -> null
        }
    }
    /**
     * Clears the selection so that keys stop acting on the removed row; a kind with no branch
     * removes nothing.
     */
    val delete: (TreeItem) -> Unit = { item ->
        when (item.kind) {
            "flow" -> commands.removeUnit(item.id)
            "folder" -> commands.removeFolder(item.id)
            "scenario" -> commands.removeScenario(item.id)
            "chain" -> commands.removeChain(item.id)
            "module" -> commands.removeModule(item.id)
        }
        selected = null
    }
    /**
     * Has no folder branch: the menu hides Rename for folders and Shift+F6 skips them; "project"
     * items never get here because the rename dialog sends them to project.rename.
     */
    val rename: (TreeItem, String) -> Unit = { item, name ->
        when (item.kind) {
            "flow" -> commands.renameUnit(item.id, name)
            "scenario" -> commands.renameScenario(item.id, name)
            "chain" -> commands.renameChainGroup(item.id, name)
            "module" -> commands.renameModule(item.id, name)
        }
    }
    // A copied or cut item lands in the folder and module of the row it is pasted on.
    val paste: (TreeItem) -> Unit = paste@{ target ->
        val (item, cut) = clip ?: return@paste
        // The target row decides the folder: pasting onto a flow in folder "a" puts the item in
        // "a", and pasting onto a module or chain row gives null.
        val folder = folderOf(target)
        // The item falls back to its own module when the target row has none, and then to an empty
        // string; for example, a flow pasted onto a folder with no defaultValue keeps its group.
        val module = moduleOf(target) ?: moduleOf(item).orEmpty()
        // moveFolders takes separate lists of flow ids and folder ids; for a folder, a non-null
        // result is shown as a warning. Modules have no branch because the menu and keys never put
        // one in clip.
        when (item.kind) {
            "flow" -> commands.projectActions.moveFolders(listOf(item.id), emptyList(), cut, module, folder)
            "folder" -> commands.projectActions.moveFolders(emptyList(), listOf(item.id), cut, module, folder)?.let { AppNotifications.warn(it) }
            "scenario" -> commands.projectActions.moveScenarios(listOf(item.id), cut, module, folder)
            "chain" -> commands.projectActions.moveChains(listOf(item.id), cut, module)
        }
        // Emptying the clip after a cut keeps the same item from being moved a second time.
        if (cut) clip = null
    }
    // Moves a row one place up or down among its neighbours.
    val reorder: (TreeItem, Int) -> Unit = { item, by ->
        val shifted = { ids: List<String> -> moveItem(ids, item.id, (ids.indexOf(item.id) + by + if (by > 0) 1 else 0).coerceIn(0, ids.size)) }
        when (item.kind) {
            "flow" -> shifted(device.units.filter { it.parentPath == flow(item.id)?.parentPath }.map { it.id })
                .forEachIndexed { order, id -> commands.setUnitOrder(id, order) }
            "chain" -> device.chains.filter { it.parentPath == device.findChain(item.id)?.parentPath }
                .let { listed -> listed.getOrNull(listed.indexOfFirst { it.id == item.id } + by) }?.let { commands.setChainOrder(item.id, device.chains.indexOf(it)) }
            "folder" -> commands.reorderFolders(shifted(device.folders.map { it.id }))
        }
    }
    /**
     * Selects the row and focuses the tree; flows, scenarios and chains open through
     * tabs.selectTarget, a module calls selectFolder, and a folder is only selected.
     */
    val open: (TreeItem) -> Unit = { item ->
        selected = item
        focus.requestFocus()
        when (item.kind) {
            "flow" -> tabs.selectTarget(PipelineSelection.FlowRef(item.id))
            "scenario" -> tabs.selectTarget(PipelineSelection.PipelineRef(item.id))
            "chain" -> tabs.selectTarget(PipelineSelection.ChainRef(item.id))
            "module" -> commands.selectFolder(item.id)
        }
    }
    /**
     * Built on each right click from the current state, so Paste shows only while clip is set and
     * Pin or Unpin follows whether the id is in device.listItems. Folders can't be renamed, and
     * modules can't be copied, cut or moved. Move up and down call reorder with -1 or 1, which for
     * a flow or folder passes index + by, plus one when moving down, clamped to 0..size; for
     * example, b in [a, b, c] moving down gets 3.
     */
    val menu: (TreeItem, String) -> List<ContextMenuItem> = { item, name ->
        val pinnable = item.kind in listOf("flow", "scenario", "chain")
        val pinned = item.id in device.listItems
        listOfNotNull(
            ContextMenuItem("Rename") { renaming = item to name }.takeIf { item.kind != "folder" },
            ContextMenuItem("Copy") { clip = item to false }.takeIf { item.kind != "module" },
            ContextMenuItem("Cut") { clip = item to true }.takeIf { item.kind != "module" },
            clip?.let { ContextMenuItem("Paste") { paste(item) } },
            ContextMenuItem("Move to…") { picking = "move" to item }.takeIf { item.kind != "module" },
            ContextMenuItem("Module…") { picking = "module" to item }.takeIf { item.kind == "folder" },
            ContextMenuItem("Move up") { reorder(item, -1) }.takeIf { item.kind in listOf("flow", "chain", "folder") },
            ContextMenuItem("Move down") { reorder(item, 1) }.takeIf { item.kind in listOf("flow", "chain", "folder") },
            ContextMenuItem(if (pinned) "Unpin" else "Pin") { if (pinned) commands.unpin(item.id) else commands.pin(item.id) }.takeIf { pinnable },
            ContextMenuItem("Delete") { delete(item) },
        )
    }
    /**
     * The column is a fixed 280 dp wide, and all of its content scrolls together.
     */
    InsetCard(modifier.width(280.dp).fillMaxHeight().padding(start = InsetCards.gap, bottom = InsetCards.gap)) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            project?.let { p ->
                Heading(p.title)
                FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Reuses the tree's rename dialog with the kind "project" and the project id;
                    // the dialog callback sends this kind to project.rename.
                    GhostActionButton("Rename") { renaming = TreeItem("project", p.projectId) to p.title }
                    // Reveal is offered only when the project supplies a reveal action.
                    p.reveal?.let { GhostActionButton("Reveal", onClick = it) }
                    GhostActionButton("Export") { exportProject(p) }
                }
            }
            // Changes shows only while columnMode is ALTERNATE; its Close button sets the mode
            // back to DEFAULT.
            if (tabs.columnMode == ExecutionMode.ALTERNATE) Changes(device, tabs, state.flowContext.gitSession)
            (tabs.selection as? PipelineSelection.FlowRef)?.let { fileActions(it.id) }?.let { actions ->
                Heading("Open flow · ${actions.file.name}")
                // These buttons show only when the selection is a flow and fileActions returns
                // actions for its id.
                FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    GhostActionButton("Local History", onClick = actions.showLocalHistory)
                    // Git History shows only when the actions provide it.
                    actions.showGitHistory?.let { GhostActionButton("Git History", onClick = it) }
                    GhostActionButton("Reveal") { actions.reveal(actions.file) }
                }
            }
            // One name field serves all four create buttons, and each of them clears the field
            // after creating.
            TextInput(newName, { newName = it }, Modifier.fillMaxWidth().padding(8.dp), placeholder = "New name")
            FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank name disables the create buttons; Import and Refresh don't need a name.
                val named = newName.isNotBlank()
                GhostActionButton("+ Flow", enabled = named) {
                    // The new flow takes the folder and module of the selected row; for example,
                    // with folder f selected whose defaultValue is m, it is created in f under m,
                    // and its tab opens.
                    tabs.openTab(commands.unitActions.createUnit(newName, folderOf(selected), moduleOf(selected))); newName = ""
                }
                GhostActionButton("+ Scenario", enabled = named) {
                    // addScenario can throw; on failure the message is shown as a warning and the
                    // name stays for another try. Scenarios ignore the selected row.
                    runCatching { params.scenarioStore.addScenario(newName, emptyList()) }
                        .onSuccess { tabs.selectTarget(PipelineSelection.PipelineRef(it.id)); newName = "" }
                        .onFailure { AppNotifications.warn("Not created. ${it.message}") }
                }
                GhostActionButton("+ Chain", enabled = named) {
                    // The chain is created with no members in the selected row's folder and
                    // module, then opened.
                    tabs.selectTarget(PipelineSelection.ChainRef(commands.createChain(emptyList(), folderOf(selected), moduleOf(selected), newName))); newName = ""
                }
                GhostActionButton("+ Module", enabled = named) { commands.createModule(newName); newName = "" }
                // Cancelling the .ds file chooser returns null, and nothing is imported.
                GhostActionButton("Import…") { chooseFlowFile()?.let(commands.attachFile) }
                GhostActionButton("Refresh") { commands.refreshAll() }
            }
            // The row drawer shared by all sections; the left padding is 12 dp plus 14 dp per
            // level, so depth 2 is indented 40 dp.
            val row = @Composable { item: TreeItem, name: String, depth: Int ->
                ContextMenuArea(items = { menu(item, name) }) {
                    // The row in clip is drawn dim whether it was copied or cut; the selected row
                    // gets the accent background.
                    Text(
                        name + if (item.id in device.listItems) "  ·  pinned" else "",
                        Modifier.fillMaxWidth().uiId("tree.${item.kind}.${item.id}")
                            .background(if (item == selected) ConductorChromeTokens.accentBg else Color.Transparent)
                            .clickable { open(item) }.padding(start = (12 + depth * 14).dp, top = 4.dp, bottom = 4.dp, end = 8.dp),
                        color = if (item == clip?.first) ConductorChromeTokens.textDim else ConductorChromeTokens.text,
                        fontSize = 12.5.sp, maxLines = 1,
                    )
                }
            }
            // The focusable tree column handles only KeyDown events; returning false lets an
            // unhandled key pass on.
            Column(
                Modifier.uiId("projectTree").focusRequester(focus).focusable().onKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // The command modifier is Meta on macOS and Ctrl elsewhere.
                    val cmd = if (DebugBuild.isMac()) e.isMetaPressed else e.isCtrlPressed
                    val item = selected
                    when {
                        // Undo is checked before the selection, so it works with no row selected;
                        // a non-null result is shown as a success message.
                        cmd && e.key == Key.Z -> params.scenarioStore.undo()?.let(AppNotifications::success)
                        // Every key below needs a selected row.
                        item == null -> return@onKeyEvent false
                        // Shift+F6 is tested before plain F6 so that it renames; on a folder it
                        // does nothing but still counts as handled.
                        e.key == Key.F6 && e.isShiftPressed -> if (item.kind != "folder") renaming = item to treeName(device, item)
                        // Modules refuse F6, copy and cut; this test sits before those branches,
                        // while paste and delete still reach modules.
                        item.kind == "module" && (e.key == Key.F6 || cmd && (e.key == Key.C || e.key == Key.X)) -> return@onKeyEvent false
                        e.key == Key.F6 -> picking = "move" to item
                        cmd && e.key == Key.C -> clip = item to false
                        cmd && e.key == Key.X -> clip = item to true
                        cmd && e.key == Key.V -> paste(item)
                        // Delete or Backspace removes the row at once, through the same path as
                        // the menu's Delete.
                        e.key == Key.Delete || e.key == Key.Backspace -> delete(item)
                        else -> return@onKeyEvent false
                    }
                    // Every branch that matched reports the key as handled.
                    true
                },
            ) {
                Heading("Modules")
                // Each module row is followed by its chains, one level in, matched by the chain's
                // parentPath equal to the module id.
                device.modules.forEach { module ->
                    row(TreeItem("module", module.id), module.name, 0)
                    device.chains.filter { it.parentPath == module.id }.forEach { row(TreeItem("chain", it.id), it.name, 1) }
                }
                Heading("Files")
                @Composable
                fun files(parent: String?, depth: Int) {
                    device.folders.filter { it.parentPath == parent }.forEach { folder ->
                        row(TreeItem("folder", folder.id), folder.name + "/", depth)
                        files(folder.id, depth + 1)
                    }
                    device.units.filter { it.parentPath == parent }.forEach { row(TreeItem("flow", it.id), it.displayName, depth) }
                }
                // A parent of null starts at the project top.
                files(null, 0)
                Heading("Scenarios")
                // Scenarios are listed flat at depth 0, whatever their folder.
                device.scenarios.forEach { row(TreeItem("scenario", it.id), it.name, 0) }
            }
        }
    }
    /**
     * A "project" item goes to project.rename, and a non-null result from it is shown as an error;
     * other kinds go to the tree's rename.
     */
    renaming?.let { (item, name) ->
        RenameDialog(name, { new ->
            if (item.kind == "project") project?.rename?.invoke(new)?.let { AppNotifications.error("Not renamed", it) } else rename(item, new)
            // The dialog closes whether or not the rename worked.
            renaming = null
        }, { renaming = null })
    }
    picking?.let { (what, item) ->
        // Chains and a folder's module go to a module; the rest go to a folder or the project's top.
        val toModule = what == "module" || item.kind == "chain"
        // True for a folder's module pick and for any chain move, since chains belong to modules.
        val choices = if (toModule) {
            // "No module" is offered only when picking a folder's module; a chain move needs a
            // module, and the chain branch below ignores null.
            listOf<Pair<String?, String>>(null to "No module").filter { what == "module" } + device.modules.map { it.id to it.name }
        } else {
            // The moved folder is left out of its own choices; each folder is labelled by its id
            // plus "/".
            listOf(null to "Project top") + device.folders.filter { it.id != item.id }.map { it.id to it.id + "/" }
        }
        // Dismissing the dialog clears picking without acting.
        DialogSurface({ picking = null }, 320.dp, 4.dp) {
            Heading(if (toModule) "Choose a module" else "Move to folder")
            choices.forEach { (id, label) ->
                Text(label, Modifier.fillMaxWidth().clickable {
                    // Clears picking first so that the dialog closes whichever branch runs.
                    picking = null
                    when {
                        what == "module" -> commands.setFolderModule(item.id, id)
                        // A chain is always moved (cut is true), never copied, here.
                        item.kind == "chain" -> id?.let { commands.projectActions.moveChains(listOf(item.id), true, it) }
                        item.kind == "flow" -> commands.moveUnits(listOf(item.id), id)
                        item.kind == "scenario" -> commands.unitActions.moveScenarios(listOf(item.id), id)
                        // A moved folder keeps its current module (its defaultValue, or empty when
                        // it has none); a non-null result is shown as a warning.
                        item.kind == "folder" -> commands.projectActions.moveFolders(emptyList(), listOf(item.id), true, moduleOf(item).orEmpty(), id)?.let { AppNotifications.warn(it) }
                    }
                }.padding(8.dp), color = ConductorChromeTokens.text, fontSize = 12.5.sp)
            }
        }
    }
}

/**
 * Seeds the name shown by Shift+F6; any other kind is looked up among the modules, and a missing
 * item gives an empty string.
 */
private fun treeName(device: DeviceState, item: TreeItem): String = when (item.kind) {
    "flow" -> device.findFlow(item.id)?.name
    "scenario" -> device.findScenario(item.id)?.name
    "chain" -> device.findChain(item.id)?.name
    else -> device.modules.firstOrNull { it.id == item.id }?.name
}.orEmpty()

@Composable
private fun Heading(title: String) {
    Text(title, Modifier.padding(start = 12.dp, top = 10.dp, bottom = 4.dp), color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** The project's changes in git (`status`), each opening its flow; Close goes back to the tree alone. */
@Composable
private fun Changes(device: DeviceState, tabs: TabsState, session: ChainLinkSession?) {
    // Reruns when the session or the flow list changes; a failed status call gives null, the same
    // value as before the first result, so nothing is listed.
    val lines = produceState<List<String>?>(null, session, device.units) { value = session?.status()?.getOrNull() }.value
    Heading("Changes")
    GhostActionButton("Close", Modifier.padding(horizontal = 8.dp)) { tabs.columnMode = ExecutionMode.DEFAULT }
    val shown = when {
        // With no git session, a single message line is shown instead of changes.
        session == null -> listOf("The project is not in a Git repository.")
        lines == null -> emptyList()
        lines.isEmpty() -> listOf("No changes.")
        else -> lines
    }
    // Each line is matched to a flow whose file path ends with the text after its first three
    // characters, with quotes trimmed; for example, " M flows/a.ds" matches a file ending in
    // flows/a.ds.
    shown.forEach { line ->
        val unit = device.units.firstOrNull { line.length > 3 && it.file.invariantSeparatorsPath.endsWith(line.substring(3).trim('"')) }
        // Matched lines open their flow's tab when clicked; unmatched lines are dim and can't be
        // clicked.
        Text(
            line,
            Modifier.fillMaxWidth().clickable(enabled = unit != null) { unit?.let { tabs.openTab(it.id) } }.padding(horizontal = 12.dp, vertical = 3.dp),
            color = if (unit != null) ConductorChromeTokens.text else ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1,
        )
    }
}

/** Writes the project's workspace as JSON to `exports/<project>.json` in the data folder. */
private fun exportProject(project: RenameState) {
    // Named by the project id, so each export of the same project overwrites the last one.
    val file = File(AppPaths.dataDir, "exports/${project.projectId}.json")
    // Creating the folder happens inside runCatching, so a failure there is reported as an export
    // failure too.
    runCatching { file.parentFile.mkdirs(); file.writeText(project.exportJson()) }
        .onSuccess { AppNotifications.success("Project exported", file.path) }
        .onFailure { AppNotifications.error("Export failed", it.message) }
}
