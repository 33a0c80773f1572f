/*
 * Sets up per-flow dictionary state around some content: a history store opened for the flow, an
 * observer that records old and new values into that store, a file index map loaded off the main
 * thread, and word info, texts and panel state built from the device entries. These values reach
 * the content through composition locals. The word handler looks up a word in the file index and
 * builds file actions whose history view is stored in the popup state; Screen draws that popup
 * after the content and clears it on dismiss. Panel writes go first to the pane graph and then to
 * the device's onValueChange.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps [content] with the dictionary handlers, text annotator and panel state, and shows the
 * history popup while one is open.
 */
@Composable
fun Screen(
  flowId: String?,
  device: DeviceState,
  gitSession: ChainLinkSession?,
  selection: RunInfo.RunStep?,
  folderOpener: ChromeSettings?,
  content: @Composable () -> Unit,
) {
  // A null flowId gives a null store, so no history is recorded and createWordHandle returns null
  // for every word.
  val store = remember(flowId) { flowId?.let { LocalHistoryStore.open(it) } }
  observeChanges(flowId, device, store)

  // Keyed on flowId, so a popup left open is dropped when the flow changes.
  val popup = remember(flowId) { mutableStateOf<HistoryPanel?>(null) }
  val scope = rememberCoroutineScope()
  val selectionState = rememberUpdatedState(selection)
  val deviceState = rememberUpdatedState(device)
  val entriesState = rememberEntries(flowId, device)

  // Rebuilt only when the git session, folder opener or store change. Selection, device and entries
  // are read through State, so the handler sees current values without being recreated.
  val fileActionsFor = remember(
    gitSession,
    folderOpener,
    store,
  ) {
    { word: Any? ->
      createWordHandle(
        store,
        scope,
        folderOpener,
        gitSession,
        entriesState,
        selectionState,
        deviceState,
        popup,
        word
      )
    }
  }

  val uiStateState = rememberUiState(device)
  // texts is one of the remember keys in rememberPanelState, so when rememberUiState publishes new
  // texts the panel state is built again.
  val styles =
    rememberPanelState(
      device,
      getUiState(uiStateState).texts
    )

  CompositionLocalProvider(
    LocalHandlers.local() provides fileActionsFor,
    LocalLambdaCache.local() provides dsAnnotator,
    LocalStyles.wordInfoLocal() provides getUiState(uiStateState).words,
    LocalStyles.panelStateLocal() provides styles,
  ) {
    content()
    // The dismiss callback sets the popup state to null, so the next recomposition removes the
    // popup.
    getPopupInfo(popup)?.let { SelectionPopup.Show(it) { clearPopup(popup) } }
  }
}

@Composable
private fun rememberUiState(device: DeviceState): State<OwnerSettings> {
  // Holds empty word info and no texts until the first effect run finishes.
  val defaultUiStateState = remember {
    mutableStateOf(
      OwnerSettings(WordInfo.empty(), emptyMap())
    )
  }
  // Starts as null, and null never equals a map, so the first run always builds word info.
  val lastValues = remember { mutableStateOf<Map<String, String>?>(null) }
  val dictionary = device.entries
  // A new entries value cancels any run still in progress and starts a new one.
  LaunchedEffect(dictionary) {
    val entries = device.entries
    val (values, texts) = withContext(Dispatchers.Default) {
      Pair(Glossary.valueMap(entries), Glossary.textMap(entries))
    }
    // With the values unchanged since the last run only the texts are published again
    if (values == getLastValues(lastValues)) { defaultUiStateState.value = OwnerSettings(defaultUiStateState.value.words, texts); return@LaunchedEffect }
    // Only reached when the values changed. If only a text changed, the earlier word info is
    // reused and this build is skipped.
    val info = withContext(Dispatchers.Default) { WordInfoBuilder.build(values) }
    defaultUiStateState.value = OwnerSettings(info, texts)
    // This is written after publishing. If the run is cancelled before this line, the next run
    // compares against older values and builds again.
    setLastValues(lastValues, values)
  }
  return defaultUiStateState
}

@Composable
private fun rememberPanelState(
  device: DeviceState,
  texts: Map<String, String>,
): DictionaryPanelState {
  // Kept outside the keyed remember below, so process state survives when the panel state is
  // rebuilt.
  val processState = remember { mutableStateOf<Any?>(null) }
  val registry = LocalRegistry.local().current

  val dictionary = device.entries
  val scenarios = device.scenarios
  val chains = device.chains

  return remember(dictionary, scenarios, chains, texts, registry) {
    val paneGraph = PaneGraph(device)
    // The tabs list has one item per entry, in entry order, followed by the graph's items.
    val paneNodes = device.entries.map { e ->
      ListItem(e.key, e.label, e.value)
    }
    DictionaryPanelState(
      tabs = paneNodes + paneGraph.listItems(),
      texts = texts,
      processState = processState,
      registry = registry,
      write = { id, value -> notifyChange(paneGraph, device, id, value) },
    )
  }
}

@Composable
private fun rememberEntries(
  flowId: String?,
  device: DeviceState,
): State<Map<String, FlowFileIndex>> {
  val entriesState = remember(flowId) {
    mutableStateOf<Map<String, FlowFileIndex>>(emptyMap())
  }
  val entries = device.entries
  val units = device.units
  val folders = device.folders
  // Only the listed fields make up the key. If an entry's value changes and its key, label,
  // category and description stay the same, the key is equal and the index is not reloaded.
  val entriesKey = remember(entries, units, folders) {
    listOf(
      entries.map { k ->
        listOf(
          k.key,
          k.label,
          k.category,
          k.description
        )
      },
      units.map { k ->
        listOf(
          k.id,
          k.file.path
        )
      },
      folders.map { k ->
        listOf(
          k.id,
          k.name,
          k.defaultValue
        )
      },
    )
  }
  LaunchedEffect(flowId, entriesKey) {
    // With no flow the map is cleared and nothing is loaded.
    val id = flowId ?: run {
      entriesState.value = emptyMap()
      return@LaunchedEffect
    }
    // Loads on the IO dispatcher. A change of flowId or key cancels this load before it can
    // publish.
    entriesState.value = withContext(Dispatchers.IO) {
      FlowFileIndex.load(id)
    }
  }
  return entriesState
}

/** Records a history entry whenever the value of a dictionary entry changes. */
@Composable
private fun observeChanges(
  flowId: String?,
  device: DeviceState,
  store: LocalHistoryStore?
) {
  // A plain HashMap, so changing it does not cause recomposition. Keyed on flowId, so each flow
  // starts empty. The first time a key is seen, put returns null and nothing is recorded.
  val lastDraftsState = remember(flowId) { HashMap<String, String>() }
  val dictionary = device.entries
  LaunchedEffect(dictionary) {
    device.entries.forEach { e: GlossaryEntry ->
      val prev = lastDraftsState.put(e.key, e.value)
      // For example, if key "a" goes from "x" to "y", this records ("a", "x", "y"). If the value
      // repeats, nothing is recorded. Keys that are removed stay in the map.
      if (prev != null && prev != e.value && store != null) {
        store.record(
          e.key,
          prev,
          e.value
        )
      }
    }
  }
}

private fun createPopupState(
  store: LocalHistoryStore,
  scope: CoroutineScope,
  deviceState: State<DeviceState>,
  fileIndex: FlowFileIndex,
): HistoryPanel {
  // The device is passed as a lambda, so the history view reads the current device when it runs,
  // not the one from creation time.
  return buildLocalHistoryView(
    store,
    fileIndex,
    scope
  ) { getDevice(deviceState) }
}

private fun createWordHandle(
  store: LocalHistoryStore?,
  scope: CoroutineScope,
  folderOpener: ChromeSettings?,
  gitSession: ChainLinkSession?,
  entries: State<Map<String, FlowFileIndex>>,
  selection: State<RunInfo.RunStep?>,
  deviceState: State<DeviceState>,
  popup: MutableState<HistoryPanel?>,
  word: Any?,
): FileActions? {
  // A word that is not a String, is not in the index, or has no store gives null.
  val name = word as? String
  val fileIndex = name?.let { getEntries(entries)[it] } ?: return null
  val activeStore = store ?: return null

  val selected = getSelection(selection)
  // With no selection no git session is passed on; the git path runs from the repository's top.
  val session = selected?.let { gitSession }

  return buildFileActions(
    fileIndex,
    FlowContext(scope, folderOpener, session, session?.prefix.orEmpty()),
    buildHistoryView = { panel ->
      createPopupState(
        activeStore,
        scope,
        deviceState,
        panel
      )
    },
  ) { panel -> updatePopup(popup, panel) }
}

/**
 * A single top-level instance shared by every Screen.
 */
private val dsAnnotator = TextAnnotator { name: String, text: String ->
  renderText(name, text)
}

@Composable
private fun renderText(name: String, text: String): AnnotatedString? {
  // Only names ending in ".ds" are annotated. Any other name gives null.
  return if (name.endsWith(".ds")) {
    ParsedText.annotate(text)
  } else {
    null
  }
}

private fun notifyChange(
  paneGraph: PaneGraph,
  device: DeviceState,
  id: String,
  value: String
) {
  // Pane fields are handled by the graph. All other ids go to the device's onValueChange.
  val isPaneField = paneGraph.writeValue(id, value)
  // As used here, a true result from writeValue means the graph handled the id.
  if (isPaneField) return
  device.commands.onValueChange.invoke(id, value)
}

private fun getDevice(state: State<DeviceState>): DeviceState = state.value

/**
 * These accessors only read or write the value of the State they are given.
 */
private fun getPopupInfo(state: MutableState<HistoryPanel?>): HistoryPanel? = state.value

private fun setPopupInfo(state: MutableState<HistoryPanel?>, value: HistoryPanel?) {
  state.value = value
}

private fun updatePopup(state: MutableState<HistoryPanel?>, value: HistoryPanel) {
  setPopupInfo(state, value)
}

private fun clearPopup(state: MutableState<HistoryPanel?>) {
  setPopupInfo(state, null)
}

private fun getSelection(state: State<RunInfo.RunStep?>): RunInfo.RunStep? = state.value

private fun getEntries(state: State<Map<String, FlowFileIndex>>): Map<String, FlowFileIndex> =
  state.value

private fun getUiState(state: State<OwnerSettings>): OwnerSettings = state.value

private fun getLastValues(state: MutableState<Map<String, String>?>): Map<String, String>? =
  state.value

private fun setLastValues(state: MutableState<Map<String, String>?>, value: Map<String, String>) {
  state.value = value
}
