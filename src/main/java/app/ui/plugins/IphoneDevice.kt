package app.ui.plugins

/** A USB iPhone the network link follows: its UDID, name, state and a word on that state. */
data class IphoneDevice(
    val id: String,
    val name: String?,
    val state: TunnelState,
    val detail: String? = null,
)
