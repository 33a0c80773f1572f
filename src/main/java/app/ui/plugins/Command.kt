package app.ui.plugins

/**
 * A parsed navigation command ("ui_destinations"): a bare destination id, `settings:<page>`,
 * `plugin:<id>`, `<unit|scenario|chain>:<name>`, `<verb>:<kind>:<name>`, or `close`.
 */
sealed class Command {
    /** `close`: only brings panels and tabs back to rest. */
    object None : Command()

    /** A fixed destination such as `home` or `palette`. */
    data class Key(val key: String) : Command()

    /** A settings page. */
    data class Tab(val name: String) : Command()

    /** An enabled plugin's tab. */
    data class Plugin(val id: String) : Command()

    /** A unit, scenario or chain, by id or label. */
    data class Target(val kind: String, val name: String) : Command()

    /** An action on a unit, scenario or chain. */
    data class Verb(val verb: String, val kind: String, val name: String) : Command()

    companion object {
        private val kinds = setOf("unit", "scenario", "chain")
        private val verbs = setOf("runMutation", "history", "schedule")
        private val settingsPages = listOf(
            "appearance", "runs", "drivers", "devices", "setup", "shortcuts",
            "storage", "updates", "privacy", "license", "help",
        )

        /** The settings pages a command can open. */
        fun names(): List<String> = settingsPages

        fun parse(input: String): Result<Command> {
            val text = input.trim()
            if (text.isEmpty()) return failure("Empty destination. Call ui_destinations.")
            if (text == "close") return Result.success(None)
            val head = text.substringBefore(':')
            if (head == text) return Result.success(Key(text))
            val rest = text.substringAfter(':')
            return when (head) {
                "settings" ->
                    if (rest in settingsPages) Result.success(Tab(rest))
                    else failure("Unknown settings page '$rest'. Call ui_destinations.")
                "plugin" ->
                    if (rest.isNotBlank()) Result.success(Plugin(rest)) else failure("Name a plugin: plugin:<id>.")
                in kinds ->
                    if (rest.isNotBlank()) Result.success(Target(head, rest)) else failure("Name the $head: $head:<name>.")
                in verbs -> {
                    // The name is everything after the kind, so it may itself hold ':'.
                    val kind = rest.substringBefore(':')
                    val name = rest.substringAfter(':', "")
                    when {
                        kind !in kinds -> failure("Use $head:<unit|scenario|chain>:<name>.")
                        name.isBlank() -> failure("Name the $kind: $head:$kind:<name>.")
                        else -> Result.success(Verb(head, kind, name))
                    }
                }
                else -> failure("Unknown destination '$text'. Call ui_destinations.")
            }
        }

        private fun failure(message: String): Result<Command> = Result.failure(IllegalArgumentException(message))
    }
}
