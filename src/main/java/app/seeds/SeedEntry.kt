/*
 * A seed host with its timestamp, failure count and backoff deadline.
 */
package app.seeds

internal data class SeedEntry(
    val host: String,
    val timestamp: Long,
    val failureCount: Int = 0,
    val backoffUntilMs: Long = 0,
)
