package app.ui.plugins

/** Which scenarios and chains presets take in. */
object PresetFilter {
    /** [preset]'s scenarios and chains that the project still has. */
    fun refsFor(preset: LinkItem, state: PresetState): List<PresetRef> = allRefs(state).let { all -> preset.refs.filter { it in all } }

    /** Every scenario, then every chain, of the project. */
    fun allRefs(state: PresetState): List<PresetRef> =
        state.configPresets.map { PresetRef(PresetKind.Pipeline, it.id) } + state.chainGroups.map { PresetRef(PresetKind.Chain, it.id) }

    /** What a new run preset starts from: the entries picked, else every scenario and chain. */
    fun initialRefs(state: PresetState): List<PresetRef> = state.selectedRefs.ifEmpty { allRefs(state) }
}
