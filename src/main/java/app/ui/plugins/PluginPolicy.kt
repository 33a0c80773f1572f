package app.ui.plugins

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The plan gate: a plugin that names a plan is allowed only under a license or while the trial
 * runs, as [PluginRegistry.entitlements] last heard from [DialogHost]. An organisation can block
 * plugins by id with the `plugins.blocked` setting.
 */
object PluginPolicy {
    private const val BLOCKED_KEY = "plugins.blocked"

    /** The plan that includes [id], from its installed package or else the marketplace; null for every plan. */
    fun planOf(id: String): String? =
        PluginRegistry.planOf(id) ?: PluginMarketplace.listings.value.firstOrNull { it.id == id }?.plan

    fun isAllowed(id: String): Boolean = planOf(id) == null || allowsPlan()

    /** Whether the plan's features (plan plugins, strength checks, runs on several devices) are open: a license or the trial. */
    fun allowsPlan(): Boolean = PluginRegistry.entitlements.let { it.licensed || it.onTrial }

    /** The plan to upgrade to when [id] is locked, else null. */
    fun lockedPlan(id: String): String? = planOf(id)?.takeUnless { isAllowed(id) }

    /** The plan [id] comes with once the trial ends, while the trial is what allows it. */
    fun trialPlan(id: String): String? = planOf(id)?.takeIf { PluginRegistry.entitlements.onTrial }

    fun isBlocked(id: String): Boolean =
        id in SettingsStore.get(BLOCKED_KEY, ListSerializer(String.serializer())).orEmpty()
}
