package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.SecretStore
import java.awt.Taskbar

/** One-time desktop startup wiring. */
internal object AppStartup {

    /** Global startup configuration, run once at launch. */
    fun configureSystemProperties() {
        setAppleAwtProperties()
        SecurityProviders.install()
        SyncTlsPinning.install()
        UsageCounters.start()
        Analytics.initialize()
        DeviceMetadata.restore()
        DeviceStore.restore()
        DeviceGroupCache.restore()
        enforceSingle()
        singleInstance.startListener()
        LegacySecretCleanup.run()
        // A failed data-folder migration is only logged; startup goes on.
        AppPaths.migrateDataDir()?.let {
            AppLogger.w("AppStartup", "Kept the old data folder ${AppPaths.dataDir}", it)
        }
        DiagnosticsLog.install()
        CloudCredentials.restore()
        AppLogger.i("AppStartup", "Secrets key store: ${SecretStore.keyStoreName()}")
        // Keep the machine awake when the persisted setting asks for it.
        if (AppearanceStore.state().value.enabled) {
            SleepInhibitor.start()
        }
        applyTaskbarIcon()
        // Plugins are initialized last, after every restore step above has run.
        PluginRegistry.initialize(true)
    }

    /** macOS: follow the system appearance and show the flavor's app name. */
    private fun setAppleAwtProperties() {
        System.setProperty("apple.awt.application.appearance", "system")
        System.setProperty("apple.awt.application.name", AppFlavor.appName())
    }

    private fun applyTaskbarIcon() {
        try {
            // First access loads and caches the icon; a missing or unreadable logo yields null and
            // the taskbar is left unchanged.
            DevBadgeIcon.appIcon?.let { icon ->
                if (Taskbar.isTaskbarSupported()) {
                    val taskbar = Taskbar.getTaskbar()
                    if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                        taskbar.iconImage = icon
                    }
                }
            }
        } catch (_: Exception) {
            // The taskbar icon is optional; failures are ignored.
        }
    }
}
