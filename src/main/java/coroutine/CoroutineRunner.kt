/*
 * Runs suspend lambdas directly on the calling thread by casting each one to a plain function that
 * takes the receiver and a continuation, then invoking it. startCoroutine sets up the completion's
 * thread context around the call. It forwards an immediate value or a thrown exception to the
 * completion; on suspension the block resumes that continuation itself. runInScope passes the
 * scope as the continuation and turns the outcome into a return value, COROUTINE_SUSPENDED or a
 * rethrown exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import jobs.CoroutineSymbol
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import support.CoroutineScope

object CoroutineRunner {
    /** Runs [block] on the current thread and reports its outcome to [completion]. */
    fun <R, T> startCoroutine(
        block: suspend (R) -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // The probed continuation is what the block and both resumeWith calls receive, so all
        // completion goes through one object.
        val actualCompletion = probeCoroutineCreated(completion)
        val value = try {
            val actualContext = completion.context
            val oldValue = updateThreadContext(actualContext, null)
            try {
                (block as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
            } finally {
                // Restoring in finally keeps the coroutine's thread-context elements from staying
                // on the caller's thread when the block throws.
                restoreThreadContext(actualContext, oldValue)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // On suspension the block will resume actualCompletion later, so resuming here too would
        // complete it twice.
        if (value !== COROUTINE_SUSPENDED) {
            actualCompletion.resumeWith(Result.success(value as T))
        }
    }

    fun <R, T> runInScope(
        scope: CoroutineScope<T>,
        receiver: R,
        block: suspend (R) -> T
    ): Any? {
        val result = try {
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
        } catch (e: Throwable) {
            // A throw is wrapped instead of propagated so that afterResume handles it like any
            // other final result.
            CompletedExceptionally(e)
        }

        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }

        val state = scope.afterResume(result)
        return when {
            state === CoroutineSymbol.RESUME -> { // not yet completed
                COROUTINE_SUSPENDED
            }

            // A failed final state is rethrown to the caller, and any other state is unwrapped to
            // the plain value.
            state is CompletedExceptionally -> throw state.cause
            else -> state.unboxState()
        }
    }
}
