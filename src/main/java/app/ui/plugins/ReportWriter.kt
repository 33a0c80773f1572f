package app.ui.plugins

import ge.devtool.app.NetworkLogStore

/** Adds a redacted network call to this session's network log. */
class ReportWriter {
    suspend fun save(value: String) {
        NetworkLogStore.add(value)
    }
}
