package app.ui.plugins

/** How far an iPhone's network link has come. */
enum class TunnelState {
    /** The app's interceptor is connected and its calls come in. */
    CONNECTED,

    /** The USB tunnel is up; the app's interceptor hasn't answered yet. */
    WAITING,

    /** No USB tunnel to the iPhone. */
    NO_TUNNEL,
}
