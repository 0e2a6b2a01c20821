package support

import java.util.concurrent.atomic.AtomicBoolean
import jobs.CoroutineSymbol
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * The continuation CoroutineRunner.runInScope hands to its block, made around the caller's own
 * continuation [uCont]. It completes once: by afterResume when the block returns at once, or by
 * resumeWith when the block suspended and finishes later.
 */
class CoroutineScope<T>(private val uCont: Continuation<T>) : Continuation<T> {
    /**
     * Only the first of afterResume and resumeWith completes the caller; the later one is dropped.
     */
    private val completed = AtomicBoolean(false)

    /**
     * The block runs in the caller's context, so its context elements apply.
     */
    override val context: CoroutineContext get() = uCont.context

    override fun resumeWith(result: Result<T>) {
        if (completed.compareAndSet(false, true)) uCont.resumeWith(result)
    }

    /** Completes the scope with the block's [state] and gives it back; RESUME if it was resumed already. */
    fun afterResume(state: Any?): Any? =
        if (completed.compareAndSet(false, true)) state else CoroutineSymbol.RESUME
}
