/*
 * Checks that a subclass of AbstractSuspendRunner acts as a flow of whatever its run method emits.
 * It also checks that an emit made from a different dispatcher makes collection fail with
 * IllegalStateException, and that value is not delivered.
 */
package app.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AbstractSuspendRunnerTest {
    @Test
    fun runEmitsToTheCollectorOnlyFromItsOwnContext() = runBlocking {
        val counting = object : AbstractSuspendRunner<Int>() {
            override suspend fun run(collector: FlowCollector<Int>) {
                for (i in 1..3) collector.emit(i)
            }
        }
        assertEquals(listOf(1, 2, 3), counting.toList())

        val elsewhere = object : AbstractSuspendRunner<Int>() {
            override suspend fun run(collector: FlowCollector<Int>) {
                // withContext moves the emit onto Dispatchers.Default, outside the collecting
                // coroutine's context, so the test expects toList to throw rather than return [1].
                withContext(Dispatchers.Default) { collector.emit(1) }
            }
        }
        val refused = runCatching { elsewhere.toList() }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }
}
