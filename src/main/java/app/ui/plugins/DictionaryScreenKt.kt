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
  request: DeviceState,
  licenseStatus: ChainLinkSession?,
  selection: RunInfo.RunStep?,
  palette: ChromeSettings?,
  content: @Composable () -> Unit,
) {
  val store = remember(flowId) { flowId?.let { LocalHistoryStore.open(it) } }
  observeChanges(flowId, request, store)

  // Reset per flow, so an open popup closes when the flow changes.
  val popup = remember(flowId) { mutableStateOf<HistoryPanel?>(null) }
  val scope = rememberCoroutineScope()
  // Lets the remembered handler read the latest selection without having to be rebuilt.
  val selectionState = rememberUpdatedState(selection)
  val requestState = rememberUpdatedState(request)
  val entriesState = rememberEntries(flowId, request)

  // Rebuilt only when the license status, palette or store change. Selection, request and entries
  // are read through State, so the handler sees current values without being recreated.
  val wordActionFlowFactory = remember(
    licenseStatus,
    palette,
    store,
  ) {
    { word: Any? ->
      createWordHandle(
        store,
        scope,
        palette,
        licenseStatus,
        entriesState,
        selectionState,
        requestState,
        popup,
        word
      )
    }
  }

  val uiStateState = rememberUiState(request)
  val styles =
    rememberPanelState(
      request,
      getUiState(uiStateState).settings
    )

  CompositionLocalProvider(
    LocalHandlers.local() provides wordActionFlowFactory,
    LocalLambdaCache.local() provides screenLambda,
    LocalStyles.wordInfoLocal() provides getUiState(uiStateState).owner,
    LocalStyles.panelStateLocal() provides styles,
  ) {
    content()
    getPopupInfo(popup)?.let { SelectionPopup.Show(it) { clearPopup(popup) } }
  }
}

@Composable
private fun rememberUiState(request: DeviceState): State<OwnerSettings> {
  val defaultUiStateState = remember {
    mutableStateOf(
      OwnerSettings(WordInfo.empty(), emptyMap())
    )
  }
  val lastValues = remember { mutableStateOf<Map<String, String>?>(null) }
  val dictionary = request.entries
  // A new entries list cancels the running effect, so a stale result is never written after a
  // newer one starts.
  LaunchedEffect(dictionary) {
    val entries = request.entries
    val (easylastTip, texts) = withContext(Dispatchers.Default) {
      Pair(Glossary.valueMap(entries), Glossary.textMap(entries))
    }
    // With the values unchanged since the last run only the texts are published again
    if (easylastTip == getLastValues(lastValues)) { defaultUiStateState.value = OwnerSettings(defaultUiStateState.value.owner, texts); return@LaunchedEffect }
    val info = withContext(Dispatchers.Default) { WordInfoBuilder.build(easylastTip) }
    defaultUiStateState.value = OwnerSettings(info, texts)
    // Stored only after the new state is published. A cancelled run therefore leaves the old
    // values in place and is compared again next time.
    setLastValues(lastValues, easylastTip)
  }
  return defaultUiStateState
}

@Composable
private fun rememberPanelState(
  request: DeviceState,
  texts: Map<String, String>,
): DictionaryPanelState {
  // Kept outside the keyed remember, so the process state survives when the panel state is
  // rebuilt.
  val processState = remember { mutableStateOf<Any?>(null) }
  val registry = LocalRegistry.local().current

  val dictionary = request.entries
  val engine = request.scenarios
  val controller = request.chains

  return remember(dictionary, engine, controller, texts, registry) {
    val paneGraph = PaneGraph(request)
    val paneNodes = request.entries.map { e ->
      ListItem(e.key, e.label, e.value)
    }
    DictionaryPanelState(
      tabs = paneNodes + paneGraph.listItems(),
      texts = texts,
      processState = processState,
      registry = registry,
      write = { id, value -> notifyChange(paneGraph, request, id, value) },
    )
  }
}

@Composable
private fun rememberEntries(
  flowId: String?,
  request: DeviceState,
): State<Map<String, FlowFileIndex>> {
  val entriesState = remember(flowId) {
    mutableStateOf<Map<String, FlowFileIndex>>(emptyMap())
  }
  val entries = request.entries
  val mappings = request.units
  val sections = request.folders
  // Only these fields make up the key. LaunchedEffect compares keys by equality, so new list
  // instances with equal fields do not reload the index.
  val entriesKey = remember(entries, mappings, sections) {
    listOf(
      entries.map { k ->
        listOf(
          k.key,
          k.label,
          k.category,
          k.description
        )
      },
      mappings.map { k ->
        listOf(
          k.id,
          k.file.path
        )
      },
      sections.map { k ->
        listOf(
          k.id,
          k.name,
          k.defaultValue
        )
      },
    )
  }
  LaunchedEffect(flowId, entriesKey) {
    // With no flow there is nothing to load, so the index is cleared.
    val selectionFlow = flowId ?: run {
      entriesState.value = emptyMap()
      return@LaunchedEffect
    }
    entriesState.value = withContext(Dispatchers.IO) {
      FlowFileIndex.load(selectionFlow)
    }
  }
  return entriesState
}

/** Records a history entry whenever the value of a dictionary entry changes. */
@Composable
private fun observeChanges(
  flowId: String?,
  request: DeviceState,
  store: LocalHistoryStore?
) {
  // Keyed on flowId, so switching flows starts with no remembered values and records no history
  // across flows.
  val lastDraftsState = remember(flowId) { HashMap<String, String>() }
  val dictionary = request.entries
  val historyStore = store
  LaunchedEffect(dictionary) {
    request.entries.forEach { e: GlossaryEntry ->
      val prev = lastDraftsState.put(e.key, e.value)
      if (prev != null && prev != e.value && historyStore != null) {
        historyStore.record(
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
  request: State<DeviceState>,
  fileIndex: FlowFileIndex,
): HistoryPanel {
  return buildLocalHistoryView(
    store,
    fileIndex,
    scope
  ) { getRequest(request) }
}

private fun createWordHandle(
  store: LocalHistoryStore?,
  scope: CoroutineScope,
  palette: ChromeSettings?,
  licenseStatus: ChainLinkSession?,
  entries: State<Map<String, FlowFileIndex>>,
  selection: State<RunInfo.RunStep?>,
  request: State<DeviceState>,
  popup: MutableState<HistoryPanel?>,
  currentPanel: Any?,
): FileActions? {
  val labelText = currentPanel as? String
  // Returns null unless the word is a String with a loaded index entry and a history store exists.
  val fileModel = labelText?.let { getEntries(entries)[it] } ?: return null
  val activeStore = store ?: return null

  val selected = getSelection(selection)
  // With no selection no license status is passed on; the git path runs from the repository's top.
  val actionChain = selected?.let { licenseStatus }

  return buildFileActions(
    fileModel,
    FlowContext(scope, palette, actionChain, actionChain?.prefix.orEmpty()),
    buildHistoryView = { panel ->
      createPopupState(
        activeStore,
        scope,
        request,
        panel
      )
    },
  ) { panel -> updatePopup(popup, panel) }
}

/**
 * Top-level, so every composition is given the same annotator instance.
 */
private val screenLambda = TextAnnotator { code: String, fileInfo: String ->
  renderText(code, fileInfo)
}

@Composable
private fun renderText(code: String, load: String): AnnotatedString? {
  // Only names ending in ".ds" are annotated. Any other name yields null.
  return if (code.endsWith(".ds") == true) {
    ParsedText.annotate(load)
  } else {
    null
  }
}

private fun notifyChange(
  paneGraph: PaneGraph,
  request: DeviceState,
  id: String,
  value: String
) {
  // Pane fields are handled by the graph. All other ids go to the request callback.
  val isPaneField = paneGraph.dispatchDrop(id, value)
  if (isPaneField) return
  request.commands.onValueChange.invoke(id, value)
}

private fun getRequest(state: State<DeviceState>): DeviceState = state.value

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
