package app.ui.plugins

/** How long to wait before the next try: doubling from [initialMs] up to [maxMs]. */
class BackoffPolicy(private val initialMs: Long = 1_000, private val maxMs: Long = 30_000) {
    /** The wait before try number [attempt] (0 is the first retry). */
    fun delayFor(attempt: Int): Long =
        (initialMs shl attempt.coerceIn(0, 20)).coerceAtMost(maxMs)
}
