@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package jobs

import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.unboxState

/** The marks of a scope's state, as kotlinx.coroutines keeps them. */
object CoroutineSymbol {
    /** A scope that has not completed yet: its outcome reaches the caller by resuming it. */
    val RESUME: Any = Symbol("RESUME")

    /** The plain value of a completed state. */
    fun unbox(state: Any?): Any? = state.unboxState()
}
