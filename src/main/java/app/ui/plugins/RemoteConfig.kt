package app.ui.plugins

/**
 * Who decides a privacy switch: the user, or the machine's managed setting (an environment
 * variable such as DEVSCENARIO_ANALYTICS=0 or =1) that overrides the user's choice.
 */
enum class RemoteConfig {
    USER,
    FORCED_ON,
    FORCED_OFF;

    val isUserControlled: Boolean get() = this == USER

    /** The value in force, given the user's [stored] choice. */
    fun resolve(stored: Boolean): Boolean = when (this) {
        USER -> stored
        FORCED_ON -> true
        FORCED_OFF -> false
    }

    /** The text that replaces the switch's description while [variable] decides it, else null. */
    fun overrideNote(variable: String): String? = when (this) {
        USER -> null
        FORCED_ON -> "Switched on for this machine by $variable in the environment."
        FORCED_OFF -> "Switched off for this machine by $variable in the environment."
    }
}
