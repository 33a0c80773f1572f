package app.ui.plugins

/** Forwards device events to the store. */
private class EventForwarder(private val store: AppearanceStore) : (DeviceEvent) -> Unit {
    /**
     * Implementing the function type lets this pass wherever a (DeviceEvent) -> Unit is expected.
     */
    override fun invoke(event: DeviceEvent) = store.setNavigation(event)
}
