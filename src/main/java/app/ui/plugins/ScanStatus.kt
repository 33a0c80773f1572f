package app.ui.plugins

/** Where the Home screen's scan of the project stands: its inputs still changing, or settled. */
enum class ScanStatus { SCANNING, DONE }
