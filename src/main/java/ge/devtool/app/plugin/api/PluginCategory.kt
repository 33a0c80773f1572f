package ge.devtool.app.plugin.api

/** The marketplace's categories, in the order the plugins screen lists them. */
enum class PluginCategory(val label: String) {
    DEVICES("Devices"),
    REPORTING("Reporting"),
    TOOLS("Tools"),
    INTEGRATIONS("Integrations"),
}
