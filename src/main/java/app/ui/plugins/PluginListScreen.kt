/*
 * Renders the plugin browser: a category sidebar with per-category counts, a searchable grid of
 * plugin cards, and a message when there is nothing to show. CategoryChips derives its counts from
 * the list it is given and reports picks through onCategory. PluginList writes the query and the
 * clicked card's id straight onto the shared PluginScreenState instead of using callbacks, while
 * the highlight follows the separate selectedId argument. Each card's badges and trailing action
 * come from the PluginCardStatus returned by statusOf. PluginList shows plugins exactly as given
 * and does no filtering by query itself.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.SearchInput
import ge.devtool.app.ui.chrome.uiId

/**
 * Counts are taken from the list passed in. With 5 items, 3 in one category and 2 in another, the
 * chips read All 5, 3 and 2. A category with no items gets no chip at all, so if the selected
 * category drops to zero items, no chip is highlighted.
 */
@Composable
fun CategoryChips(
    list: List<PluginItem>,
    category: PluginCategory?,
    onCategory: (PluginCategory?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 14.dp),
    ) {
        SectionHeader("Categories")
        CategoryChip("All", null, list.size, category == null) { onCategory(null) }
        // Chip order follows the declaration order of PluginCategory.values(), not the counts.
        for (cat in PluginCategory.values()) {
            val count = list.count { it.category == cat }
            if (count > 0) CategoryChip(cat.label, null, count, category == cat) { onCategory(cat) }
        }
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        Modifier.padding(start = 12.dp, top = 2.dp, end = 0.dp, bottom = 8.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * One sidebar row. A selected row gets the accent background and the brighter text colour. The
 * label's weight(1f) pushes the count to the right edge. The subtitle is drawn before the label
 * only when it is non-null, and every caller here passes null.
 */
@Composable
private fun CategoryChip(
    label: String,
    subtitle: String?,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(ConductorChromeTokens.rowShape)
            .background(if (selected) ConductorChromeTokens.accentBg else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (subtitle != null) {
            Text(subtitle, fontSize = 12.sp)
        }
        Text(
            label,
            Modifier.weight(1f),
            color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textDim,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            count.toString(),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            fontFamily = AppFonts.mono,
        )
    }
}

/**
 * Clicking a card body only sets screen.selectedId. Its install action is what calls onSelect. The
 * highlight compares against the selectedId argument, so the caller must feed screen.selectedId
 * back in for a click to show.
 */
@Composable
fun PluginList(
    screen: PluginScreenState,
    plugins: List<PluginItem>,
    selectedId: String?,
    statusOf: (PluginItem) -> PluginCardStatus,
    onSelect: (PluginItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Adaptive fits as many columns of at least this width as the space allows and spreads the
    // leftover width. For example, 760dp minus 32dp of side padding leaves 728dp. With 12dp gaps
    // that gives (728+12)/(240+12) = 2 columns, each 358dp wide.
    val cardWidth = 240.dp
    Column(modifier.uiId("plugins.list")) {
        SearchBar(screen.query) { screen.query = it }
        HDivider()
        // The empty check runs on the list as passed, so a search or category that matches nothing
        // also lands here.
        if (plugins.isEmpty()) {
            EmptyState(screen.tab, screen.query)
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(cardWidth),
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys are item ids, so ids must be unique within plugins. Lazy grids reject
                // duplicate keys, and the keys let scroll and item state follow an item when the
                // list reorders.
                items(plugins, key = { it.id }) { item ->
                    PluginCard(
                        item,
                        selected = item.id == selectedId,
                        status = statusOf(item),
                        onClick = { screen.selectedId = item.id },
                        onInstall = { onSelect(item) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SearchBar(query: String, onQueryChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SearchInput(query, onQueryChange, Modifier.weight(1f), "Search plugins, authors, descriptions")
    }
}

/**
 * The tab checks come before the query check. On the Installed or Updates tab, the tab message
 * shows even when a query matched nothing. A query of only whitespace falls through to the generic
 * message.
 */
@Composable
private fun EmptyState(tab: PluginTab, query: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            when {
                tab == PluginTab.Installed -> "No plugins installed yet."
                tab == PluginTab.Updates -> "Everything is up to date."
                query.isNotBlank() -> "No plugins match \"$query\"."
                else -> "No plugins available."
            },
            color = ConductorChromeTokens.textMuted,
            fontSize = 13.sp,
        )
    }
}

/**
 * Fill and border depend on the global isGlass flag. Selection overrides the border with the
 * primary colour at 1.5dp, up from 1dp, so the card's outline thickens.
 */
@Composable
fun PluginCard(
    item: PluginItem,
    selected: Boolean,
    status: PluginCardStatus,
    onClick: () -> Unit,
    onInstall: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ConductorChromeTokens.cardRadius))
            .background(if (ConductorChromeTokens.isGlass) GlassFills.card else ConductorChromeTokens.bg1)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) ConductorChromeTokens.primary
                else if (ConductorChromeTokens.isGlass) GlassFills.rim else ConductorChromeTokens.border,
                shape = RoundedCornerShape(ConductorChromeTokens.cardRadius),
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            IconBadge(resolveIcon(item.id), 40.dp)
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // With weight(1f, fill = false), a long name shrinks and ends in an ellipsis
                    // so the version stays visible. A short name takes only its own width, so the
                    // version sits right beside it.
                    Text(
                        item.name,
                        Modifier.weight(1f, fill = false),
                        color = ConductorChromeTokens.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        "v${item.version}",
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 11.sp,
                        fontFamily = AppFonts.mono,
                        maxLines = 1,
                    )
                }
                Text(
                    "by ${item.source} · ${item.category.label}",
                    Modifier.padding(top = 1.dp),
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Only Remote items carry the "New" pill.
            if (item is PluginItem.Remote) {
                Pill("New", PillTone.Indigo)
            }
        }
        // Limited to two lines with the default overflow, so longer descriptions are cut off
        // without an ellipsis.
        Text(
            item.description,
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            maxLines = 2,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The size line appears only when sizeBytes is known.
                item.sizeBytes?.let {
                    Text(
                        "↓ ${formatSize(it)}",
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 11.5.sp,
                        fontFamily = AppFonts.mono,
                        maxLines = 1,
                    )
                }
                // The trial note is shown alongside whatever the trailing action turns out to be,
                // even a Blocked pill.
                status.trialPlan?.let {
                    Text(
                        "Trial · $it",
                        color = ConductorChromeTokens.textMuted,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            when {
                // The first matching case wins: blocked beats a locked plan, which beats an active
                // download. Only when none apply does the install or update action appear. A
                // download with no progress value yet is drawn at 0f.
                status.blocked -> Pill("Blocked", PillTone.Warn)
                status.lockedPlan != null -> Pill(status.lockedPlan, PillTone.Indigo)
                status.downloading -> DownloadProgress(status.progress ?: 0f)
                else -> InstallAction(status.installed, status.updateVersion, onInstall)
            }
        }
    }
}
