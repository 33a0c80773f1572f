/*
 * Carries an optional original LinkItem and a name, empty by default.
 */
package app.ui.plugins

data class SuiteEditorRequest(
    val original: LinkItem?,
    val name: String = "",
)
