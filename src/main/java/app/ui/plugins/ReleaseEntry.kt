package app.ui.plugins

/** One release of the feed: its tag (such as "app-v1.2.3") and its notes. */
data class ReleaseEntry(val version: String, val notes: String)
