package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** A scope whose children fail alone: one failed job doesn't cancel the others. */
fun supervisedScope(context: CoroutineContext): CoroutineScope = CoroutineScope(SupervisorJob() + context)
