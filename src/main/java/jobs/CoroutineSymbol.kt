@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package jobs

import kotlinx.coroutines.internal.Symbol

/** The marks of a scope's state, as kotlinx.coroutines keeps them. */
object CoroutineSymbol {
    /** A scope that has not completed yet: its outcome reaches the caller by resuming it. */
    val RESUME: Any = Symbol("RESUME")
}
