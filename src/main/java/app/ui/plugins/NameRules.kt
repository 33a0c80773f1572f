package app.ui.plugins

/**
 * How a chain names what it runs: "flow::<id>" a flow, "chain::<id>" another chain,
 * "inline::<key>" a step written in the chain itself, anything else a scenario's id.
 */
object NameRules {
    private const val CHAIN = "chain::"
    private const val INLINE = "inline::"

    /** A step written in the chain itself, which names no flow, chain or scenario. */
    fun isPlainName(link: String): Boolean = link.startsWith(INLINE)

    fun isChainKey(link: String): Boolean = link.startsWith(CHAIN)
}
