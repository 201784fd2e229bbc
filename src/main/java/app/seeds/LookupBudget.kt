package app.seeds

import kotlin.math.max
import kotlin.math.min

// A deadline set ms milliseconds from its creation.
internal class LookupBudget(ms: Long) {
    private val deadlineNs = System.nanoTime() + ms * 1_000_000

    fun remainingMs(): Long = max(0L, (deadlineNs - System.nanoTime()) / 1_000_000)

    fun capped(maxMs: Long): LookupBudget = LookupBudget(min(remainingMs(), maxMs))
}
