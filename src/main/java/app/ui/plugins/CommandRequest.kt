package app.ui.plugins

/**
 * What the "New flow" dialog asks for: the flow's [title] (its name), the [command] it starts with
 * (may be empty), the folder it goes in ([target], null for the project's top) and, for a folder
 * without a module, the module it joins ([schedule]; null leaves that to the store).
 */
class CommandRequest(val title: String, val command: String, val target: String?, val schedule: ProjectModule?)
