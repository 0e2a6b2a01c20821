@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package support

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/** Installs a coroutine context's thread-context elements on the current thread and takes them off. */
object ThreadContext {
    /** Returns what [restore] needs to put the thread's previous values back. */
    fun update(context: CoroutineContext, countOrElement: Any?): Any? =
        updateThreadContext(context, countOrElement)

    fun restore(context: CoroutineContext, oldState: Any?) = restoreThreadContext(context, oldState)
}
