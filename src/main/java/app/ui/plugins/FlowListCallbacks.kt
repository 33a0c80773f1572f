package app.ui.plugins

/** The flow editor's flow list ([list], flow ids): [openFlow] opens one, [onSelectSlot] picks a line (step) of the open flow. */
class FlowListCallbacks(val list: List<String>, val openFlow: (String) -> Unit, val onSelectSlot: (String) -> Unit)
