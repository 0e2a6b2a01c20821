/*
 * Lets subclasses implement a Flow by overriding run, which receives the downstream collector
 * wrapped in kotlinx's internal SafeCollector; the suppression permits referencing that internal
 * class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

abstract class AbstractSuspendRunner<T> : Flow<T> {
    final override suspend fun collect(collector: FlowCollector<T>) {
        // Binds every emission to the collecting coroutine's context.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            run(safeCollector)
        } finally {
            // Always released, whether run completes or throws
            safeCollector.releaseIntercepted()
        }
    }

    abstract suspend fun run(collector: FlowCollector<T>)
}
