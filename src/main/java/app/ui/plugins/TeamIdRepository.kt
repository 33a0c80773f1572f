package app.ui.plugins

import kotlinx.serialization.Serializable

/**
 * The Apple Team ID that signs the test runner on physical iPhones: the
 * `DEVSCENARIO_IOS_DEVELOPMENT_TEAM` environment variable, else the one kept in [SettingsStore].
 */
object TeamIdRepository {
    private const val KEY = "iosTeamId"
    private const val ENV = "DEVSCENARIO_IOS_DEVELOPMENT_TEAM"
    private val pattern = Regex("[A-Z0-9]{10}")

    /** The stored setting. */
    @Serializable
    data class Stored(val teamId: String)

    /** The environment's Team ID, or null when it isn't set. */
    fun read(): String? = System.getenv(ENV)?.trim()?.takeIf { it.isNotEmpty() }

    fun readValue(): Stored? = SettingsStore.get(KEY, Stored.serializer())

    fun save(teamId: String) = SettingsStore.set(KEY, Stored.serializer(), Stored(teamId))

    /** Ten upper-case letters and digits. */
    fun isValid(teamId: String): Boolean = pattern.matches(teamId)
}
