package app.ui.plugins

/**
 * Pairs the glossary's words ([words]) with each key's text ([texts]).
 */
internal class OwnerSettings(val words: WordInfo, val texts: Map<String, String>)
