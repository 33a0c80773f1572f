package app.ui.plugins

/** How far the offered update's file has come. */
enum class DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    READY_TO_INSTALL,
    FAILED,
}
