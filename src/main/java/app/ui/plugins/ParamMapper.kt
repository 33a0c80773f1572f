package app.ui.plugins

/** The project's texts by key, as the parameters the built-in plugins read. */
internal object ParamMapper {
    fun map(texts: Map<String, String>): Map<String, String> = texts.toMap()
}
