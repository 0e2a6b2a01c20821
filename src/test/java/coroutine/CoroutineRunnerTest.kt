/*
 * Checks CoroutineRunner's two entry points. startCoroutine runs a block with the completion's
 * context installed and reports its value or exception to that completion. runInScope either
 * returns the block's value at once, rethrows its failure, or returns COROUTINE_SUSPENDED and
 * later resumes the caller through CoroutineScope.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import support.CoroutineScope

class CoroutineRunnerTest {
    private val outcomes = mutableListOf<Result<Any?>>()
    /**
     * Records each Result the caller is resumed with, so outcomes shows what reached the caller
     * and when.
     */
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { outcomes += it }

    @Test
    fun startCoroutineReportsTheOutcomeWithTheThreadContextInPlace() {
        val local = ThreadLocal<String>()
        val inBlock = mutableListOf<String?>()
        // asContextElement sets the ThreadLocal to "inside" while the block runs; the null read
        // afterwards shows the previous value was restored.
        val withLocal = Continuation<String>(local.asContextElement("inside")) { outcomes += it }
        CoroutineRunner.startCoroutine({ n: Int -> inBlock += local.get(); "value $n" }, 7, withLocal)
        assertEquals(listOf<String?>("inside"), inBlock)
        assertNull(local.get())

        val failure = IllegalStateException("boom")
        // The thrown exception is expected to reach the completion as Result.failure instead of
        // escaping startCoroutine.
        CoroutineRunner.startCoroutine({ _: Int -> throw failure }, 0, completion)
        assertEquals(listOf(Result.success("value 7"), Result.failure<Any?>(failure)), outcomes)
    }

    @Test
    fun runInScopeReturnsThrowsOrSuspends() {
        assertEquals(4, CoroutineRunner.runInScope(CoroutineScope(completion), 2) { n: Int -> n * 2 })

        val failure = IllegalArgumentException("bad")
        val thrown = runCatching { CoroutineRunner.runInScope(CoroutineScope(completion), 0) { _: Int -> throw failure } }
        assertSame(failure, thrown.exceptionOrNull())

        // The block suspends in suspendCoroutine, so nothing reaches completion yet. Resuming
        // later with 41 finishes the block with 41 + 1 = 42, which CoroutineScope.resumeWith
        // forwards once.
        var later: Continuation<Int>? = null
        val suspended = CoroutineRunner.runInScope(CoroutineScope(completion), 1) { n: Int ->
            suspendCoroutine<Int> { later = it } + n
        }
        assertSame(COROUTINE_SUSPENDED, suspended)
        assertEquals(emptyList<Result<Any?>>(), outcomes)
        later!!.resumeWith(Result.success(41))
        assertEquals(listOf(Result.success<Any?>(42)), outcomes)
    }
}
