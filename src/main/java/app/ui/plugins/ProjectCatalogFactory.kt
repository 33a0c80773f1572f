package app.ui.plugins

/** The [ParamCatalog] a plugin sees for the open project. */
object ProjectCatalogFactory {
    fun create(store: AppStore): ParamCatalog = store.catalog()
}
