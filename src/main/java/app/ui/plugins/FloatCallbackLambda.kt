package app.ui.plugins

import kotlinx.coroutines.CoroutineScope

/** A block that receives a fixed Float value when run in a coroutine scope. */
internal class FloatCallbackLambda(
    private val block: suspend (Float) -> Unit,
    private val value: Float
) {
    /**
     * Suspends the caller until the block finishes with the stored value.
     */
    suspend fun runInScope(scope: CoroutineScope) {
        block(value)
    }
}
