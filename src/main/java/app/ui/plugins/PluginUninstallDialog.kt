/*
 * Shows the plugin management dialog as a movable panel on a dimmed scrim that closes on a tap
 * outside the panel or on Escape. showUninstallDialog remembers the dialog state, the action
 * controller and the screen state, and builds a PluginsSnapshot from them. It passes these through
 * dialogHost, scrimDialog and dialogSurface to dialogBody and pluginBrowser, which lay out the
 * header, an optional error banner, the category chips, the list and the details panel. User
 * actions come back as lambdas that either write fields of PluginScreenState or call the
 * controller and PluginRegistry. Uninstalling takes two steps: the details panel sets
 * pendingUninstallId, and the confirmation then removes the selected item.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.DialogGeometry
import ge.devtool.app.ui.chrome.DialogPlacement
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.MovableDialogBox
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.escapeToDismiss
import ge.devtool.app.ui.chrome.frostedGlassFill
import ge.devtool.app.ui.chrome.glassLift
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

object PluginUninstallDialog {

    /**
     * Every opening of the dialog shares this one placement, and scrimDialog hands it to
     * MovableDialogBox.
     */
    private val defaultPlacement = DialogPlacement(
        DialogGeometry(DpSize(1180.dp, 780.dp), DpSize(760.dp, 480.dp), 24.dp),
    )

    @Composable
    fun showUninstallDialog(
        onDismiss: () -> Unit,
        showUpdates: Boolean = false,
        onUpgrade: () -> Unit = {},
    ) {
        // These are remembered without keys, so they keep their state across recompositions. Later
        // changes to showUpdates do not reach pluginScreen after the first composition.
        val dialogState = remember { PluginDialogState() }
        // This is keyed on dialogState, and that instance never changes, so the controller is
        // built once and always works on the same dialog state.
        val controller = remember(dialogState) { PluginActionController(dialogState) }
        val pluginScreen = remember { PluginScreenState(showUpdates) }
        // The snapshot returned here feeds everything below: the tab counts, the filtered list,
        // the current selection, the enabled ids and the download maps.
        val pluginsState = rememberPluginCatalog(dialogState, controller, pluginScreen)

        // dialogHost calls this content with the surface's ColumnScope and with the drag modifier
        // from MovableDialogBox.
        dialogHost(onDismiss) { scope, dragHandle ->
            dialogBody(
                pluginsState = pluginsState,
                pluginScreen = pluginScreen,
                controller = controller,
                onDismiss = onDismiss,
                onUpgrade = onUpgrade,
                columnScope = scope,
                dragHandle = dragHandle
            )
        }

        // A non-null pendingUninstallId opens the confirmation. It sits outside dialogHost, so it is
        // composed in addition to the dialog rather than inside it. Confirming and dismissing both
        // clear pendingUninstallId, which closes it.
        pluginScreen.pendingUninstallId?.let { id ->
            ConfirmDialog(
                title = "Uninstall $id?",
                message = "Deletes the plugin JAR from disk. You can reinstall it from the marketplace, but any plugin-local settings are lost. This can't be undone.",
                confirmLabel = "Uninstall",
                onConfirm = { confirmUninstall(controller, pluginsState.selected, pluginScreen) },
                onDismiss = { cancelUninstall(pluginScreen) }
            )
        }
    }

    @Composable
    private fun dialogHost(onDismiss: () -> Unit, content: @Composable (ColumnScope, Modifier) -> Unit) {
        // Setting usePlatformDefaultWidth to false stops the platform from capping the dialog
        // width, so the placement decides the size.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) { scrimDialog(onDismiss, content) }
    }

    @Composable
    private fun scrimDialog(onDismiss: () -> Unit, content: @Composable (ColumnScope, Modifier) -> Unit) {
        // This is keyed on onDismiss, so a new callback gets a new handler instead of a stale one.
        val tapDismiss = remember(onDismiss) { TapDismissHandler(onDismiss) }
        // The scrim is black at 55% opacity, and any tap on it dismisses the dialog.
        val scrim = Modifier.background(Color.Black.copy(alpha = 0.55f)).pointerInput(Unit, tapDismiss)
        // The modifier this box gives its content is what reaches dialogBody as dragHandle.
        MovableDialogBox(
            defaultPlacement,
            scrim.escapeToDismiss(onDismiss = onDismiss)
        ) { dialogSurface(content, it) }
    }

    @Composable
    private fun dialogSurface(content: @Composable (ColumnScope, Modifier) -> Unit, dragHandle: Modifier) {
        val shape: Shape = RoundedCornerShape(InsetCards.cornerRadius)
        // clip comes before the fill, so the background is drawn only inside the rounded shape,
        // and the border follows the same shape.
        val surface = Modifier
            .uiId("plugins.dialog")
            .fillMaxSize()
            .glassLift(shape)
            .clip(shape)
            .then(if (ConductorChromeTokens.isGlass) Modifier.frostedGlassFill() else Modifier.background(ConductorChromeTokens.bg1))
            .border(
                1.dp,
                if (ConductorChromeTokens.isGlass) GlassFills.rim else ConductorChromeTokens.border,
                shape
            )
            .swallowTaps()
        // The content receives this ColumnScope so that pluginBrowser can give its row a weight
        // inside this column.
        Column(
            modifier = surface,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { content(this, dragHandle) }
    }

    /** Header, optional error banner and the three-panel body of the plugin dialog. */
    @Composable
    private fun dialogBody(
        pluginsState: PluginsSnapshot,
        pluginScreen: PluginScreenState,
        controller: PluginActionController,
        onDismiss: () -> Unit,
        onUpgrade: () -> Unit,
        columnScope: ColumnScope,
        dragHandle: Modifier
    ) {
        // allCount is the size of the whole unified list, not of the filtered list, so it does not
        // change when a category is chosen.
        val counts = PluginTabCounts(
            allCount = pluginsState.unified.size,
            installedCount = pluginsState.installedCount,
            updateCount = pluginsState.updateCount
        )
        // The header gets the drag modifier, so the dialog is moved by dragging the header.
        PluginsPanel(
            tabCounts = counts,
            selectedTab = pluginScreen.tab,
            onSelectTab = { pluginScreen.tab = it },
            manifestLoading = pluginsState.manifestLoading,
            onRefresh = ClearFiltersReference(controller),
            onDismiss = onDismiss,
            modifier = dragHandle
        )
        HDivider()
        // The banner and its extra divider appear only while manifestError is not null.
        pluginsState.manifestError?.let { error ->
            ErrorBanner(error)
            HDivider()
        }
        // columnScope is passed down because weight can only be used inside a ColumnScope.
        pluginBrowser(columnScope, pluginsState, pluginScreen, controller, onUpgrade)
    }

    /** Category chips, plugin list and details panel side by side. */
    @Composable
    private fun pluginBrowser(
        columnScope: ColumnScope,
        pluginsState: PluginsSnapshot,
        pluginScreen: PluginScreenState,
        controller: PluginActionController,
        onUpgrade: () -> Unit
    ) {
        // Read both flows so this body recomposes whenever they change.
        PluginRegistry.plugins.collectAsState().value
        PluginMarketplace.listings.collectAsState().value
        // selected is read once per composition, and the install, uninstall, toggle and update
        // lambdas below all capture this value.
        val selected = pluginsState.selected
        Row(
            modifier = with(columnScope) { Modifier.weight(1f) }.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The chips are 200dp wide and the details panel is 360dp wide, and the list takes
            // whatever width is left through weight(1f).
            CategoryChips(
                list = pluginsState.unified,
                category = pluginScreen.category,
                onCategory = { selectCategory(pluginScreen, it) },
                modifier = Modifier.width(200.dp).fillMaxHeight()
            )
            VDivider()
            // The status lambda builds the card state for each item. downloadProgress gives null
            // for an item that is not downloading.
            PluginList(
                pluginScreen,
                pluginsState.filtered,
                selected?.id,
                { item ->
                    PluginCardStatus(
                        controller.isInstalled(item),
                        pluginsState.downloading.contains(item.id),
                        pluginsState.downloadProgress[item.id],
                        PluginPolicy.isBlocked(item.id),
                        PluginPolicy.lockedPlan(item.id),
                        controller.updateVersion(item),
                        PluginPolicy.trialPlan(item.id)
                    )
                },
                { controller.requestInstall(it) },
                modifier = Modifier.weight(1f).fillMaxHeight()
            )
            VDivider()
            showDetails(
                item = selected,
                status = PluginDetailsStatus(
                    installed = selected != null && controller.isInstalled(selected),
                    enabled = selected is PluginItem.Local && pluginsState.enabledIds.contains(selected.id),
                    downloading = selected?.id in pluginsState.downloading,
                    progress = selected?.id?.let { pluginsState.downloadProgress[it] },
                    error = selected?.id?.let { pluginsState.downloadErrors[it] },
                    updateVersion = selected?.let { controller.updateVersion(it) },
                    blocked = selected != null && PluginPolicy.isBlocked(selected.id),
                    lockedPlan = selected?.let { PluginPolicy.lockedPlan(it.id) },
                    trialPlan = selected?.let { PluginPolicy.trialPlan(it.id) }
                ),
                actions = PluginDetailsActions(
                    onInstall = { installEntry(selected, controller) },
                    onUninstall = { askUninstall(selected, controller, pluginScreen) },
                    onToggleEnabled = { toggleEntry(selected, controller, pluginsState) },
                    onUpdate = { selected?.let { controller.requestUpdate(it) } },
                    onUpgrade = onUpgrade
                ),
                modifier = Modifier.width(360.dp).fillMaxHeight()
            )
        }
    }

    /**
     * This uninstalls first, then clears pendingUninstallId so the confirmation closes.
     */
    private fun confirmUninstall(controller: PluginActionController, item: PluginItem?, pluginScreen: PluginScreenState) {
        removeEntry(item, controller)
        pluginScreen.pendingUninstallId = null
    }

    private fun cancelUninstall(pluginScreen: PluginScreenState) {
        pluginScreen.pendingUninstallId = null
    }

    private fun selectCategory(pluginScreen: PluginScreenState, category: PluginCategory?) {
        pluginScreen.category = category
    }

    /**
     * With no selection this does nothing.
     */
    private fun installEntry(item: PluginItem?, controller: PluginActionController) {
        item?.let { controller.requestInstall(it) }
    }

    /**
     * The controller parameter is not used; this only records the id, which opens the
     * confirmation.
     */
    private fun askUninstall(item: PluginItem?, controller: PluginActionController, pluginScreen: PluginScreenState) {
        item?.let { pluginScreen.pendingUninstallId = it.id }
    }

    private fun toggleEntry(item: PluginItem?, controller: PluginActionController, pluginsState: PluginsSnapshot) {
        // Turning a plugin on needs it allowed by the plan; turning it off always works.
        item?.takeIf { controller.isVisible(it, pluginsState.enabledIds) }?.let {
            // Items for which isVisible returns false are skipped whether they are on or off.
            // Otherwise an id already in enabledIds is cleared, and any other id is marked for
            // install.
            if (it.id in pluginsState.enabledIds) PluginRegistry.clearMark(it.id) else PluginRegistry.markForInstall(it.id)
        }
    }

    private fun removeEntry(item: PluginItem?, controller: PluginActionController) {
        // A null item is ignored, so a confirmation with no selection only closes the dialog.
        item?.let { controller.removePlugin(it) }
    }
}
