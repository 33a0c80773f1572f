package app.ui.plugins

/**
 * File-private pairing of an Owner with string key-value settings.
 */
private class OwnerSettings(val owner: Owner, val settings: Map<String, String>)
