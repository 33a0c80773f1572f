package app.ui.plugins

/**
 * The developer page's presets: each writes a managed policy file to try a case by hand; [reset]
 * removes it and goes back to the real license and gates.
 */
object ResetPresets {
    class Preset(val label: String, val policyJson: String)

    private val presets = listOf(
        Preset("Managed install", """{"managed": true}"""),
    )

    fun all(): List<Preset> = presets

    /** Writes [preset]'s policy file and reads it in; returns the status to show. */
    fun apply(preset: Preset): String {
        val file = ManagedPolicy.file
        return runCatching {
            file.parentFile.mkdirs()
            file.writeText(preset.policyJson)
            ManagedPolicy.reload()
            "${preset.label}: wrote ${file.name}"
        }.getOrElse { "Couldn't write ${file.name}: ${it.message}" }
    }

    /** Removes the policy file, any pretended plan and the update-policy overrides. */
    fun reset(): String {
        LicenseSimulator.pretend(null)
        UpdatePolicyStore.update { UpdatePolicy() }
        val file = ManagedPolicy.file
        val removed = !file.exists() || file.delete()
        ManagedPolicy.reload()
        return if (removed) "Back to the real license and gates" else "Couldn't remove ${file.name}"
    }
}
