package app.ui.plugins

/** Builds the [ParamCatalog] flows see. */
object CatalogFactory {
    /** Every parameter any of [profiles] names, with [values] from the profile in use, [mode]. */
    fun create(profiles: List<ReportState>, values: Map<String, String>, mode: String): ParamCatalog =
        ParamCatalog(profiles.flatMap { it.values.keys }.distinct().sorted(), values, mode)
}
