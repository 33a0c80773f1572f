package app.ui.plugins

/**
 * Pairs the glossary's words ([owner]) with each key's text ([settings]).
 */
internal class OwnerSettings(val owner: WordInfo, val settings: Map<String, String>)
