@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package jobs

/** A failed outcome holding its cause: kotlinx.coroutines' own state. */
internal typealias CompletedExceptionally = kotlinx.coroutines.CompletedExceptionally
