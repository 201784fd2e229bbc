/*
 * Chooses a seed endpoint for lookups within a time budget by probing a configured seed host, then
 * the stored seed hosts, then a built-in fallback. selectSeed cancels any earlier lookup, records
 * the caller as the active job and passes the current generation down; each write of results
 * checks that generation under lock, so a later selectSeed, invalidate or close discards stale
 * work. Once a result is chosen, collectSeeds persists up to three seed entries through
 * storeSeeds. For hosts with no usable status, it launches refreshSeeds on the manager's own
 * scope, which rewrites the store as probes answer. generation, closed, activeJob and refreshJob
 * are only read or written while holding lock.
 */
package app.seeds

import app.lease.ScopeFactory
import app.logging.LoggerHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

internal class SeedDomainManager(
    private val store: SeedStore,
    private val discovery: SeedDiscovery,
    parent: CoroutineScope? = null,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val lookupBudgetMs: Long = 8000,
    private val probeTimeoutMs: Long = 4000,
    private val refreshTimeoutMs: Long = 8000,
    private val seedHost: String? = null,
) {
    /**
     * The SupervisorJob is a child of the parent's Job when one is given, so cancelling the parent
     * also stops background refreshes, while one failed refresh does not cancel its siblings.
     */
    private val scope = ScopeFactory.createScope(SupervisorJob(parent?.coroutineContext?.get(Job)), Dispatchers.Default)
    private val lock = Any()
    /**
     * Each invalidate increments this; a lookup or refresh captures it at the start and may only
     * save results while it is unchanged.
     */
    private var generation = 0L
    private var closed = false
    private var activeJob: Job? = null
    private var refreshJob: Job? = null

    /**
     * Callers must hold lock; throwing CancellationException makes a stale lookup unwind like a
     * cancelled coroutine instead of returning a result.
     */
    private fun ensureCurrent(gen: Long) {
        if (closed || gen != generation) throw CancellationException("Seed discovery invalidated")
    }

    fun close() = synchronized(lock) {
        // Set before invalidate so that any later selectSeed throws and any running lookup fails
        // its next ensureCurrent check.
        closed = true
        invalidate()
        scope.cancel()
    }

    // Bumps the generation so that running lookups and refreshes drop their results.
    fun invalidate(): Unit = synchronized(lock) {
        generation++
        activeJob?.cancel()
        activeJob = null
        refreshJob?.cancel()
        refreshJob = null
    }

    suspend fun selectSeed(
        fallbackTtlMs: Long,
        budget: LookupBudget = LookupBudget(lookupBudgetMs),
    ): LookupResult? = coroutineScope {
        // coroutineScope always provides a Job, so the assertion holds; this job is what a newer
        // call or invalidate will cancel.
        val callerJob = currentCoroutineContext()[Job]!!
        val gen = synchronized(lock) {
            if (closed) throw CancellationException("Seed manager closed")
            // Cancels the previous caller's lookup and any refresh, so only the newest selectSeed
            // can save results.
            invalidate()
            activeJob = callerJob
            generation
        }
        try {
            collectSeeds(fallbackTtlMs, budget.capped(lookupBudgetMs), gen)
        } finally {
            // A newer call may already have replaced activeJob, and only our own entry is cleared.
            synchronized(lock) { if (activeJob == callerJob) activeJob = null }
        }
    }

    private suspend fun collectSeeds(
        fallbackTtlMs: Long,
        budget: LookupBudget,
        gen: Long,
    ): LookupResult? {
        currentCoroutineContext().ensureActive()
        // With no budget left, null is returned before the store is read.
        if (budget.remainingMs() <= 0) return null
        val local = store.load()
        // Stored hosts are replaced by their endpoint string without trailing slashes, and hosts
        // with no endpoint are dropped; after deduplication at most three remain, so "h/" and "h"
        // count once.
        val entries = local
            .mapNotNull { entry -> discovery.endpointFor(entry.host)?.let { endpoint -> entry.copy(host = endpoint.toString().trimEnd('/')) } }
            .distinctBy { it.host }
            .take(3)
        val statuses = ConcurrentHashMap<String, Long>()
        val endpointSeeds = ConcurrentHashMap<String, LookupResult>()
        val normalizedSeedHost = seedHost?.takeIf { it.isNotBlank() }
        // Shadows the constructor property; a null or blank value skips the seed-host step.
        val seedHost =
            normalizedSeedHost?.let { discovery.seedEndpoint(it)?.toString()?.trimEnd('/') }

        // If the whole lookup outlasts the budget, result is null, but the statuses gathered so
        // far are still stored below.
        val result = withTimeoutOrNull(budget.remainingMs()) {
            suspend fun lookupSeeds(): LookupResult? {
                if (seedHost != null) {
                    // A quarter of the remaining budget, capped at 2000 ms; with 8000 ms left it
                    // is 2000, and with 4000 ms left it is 1000.
                    val probeBudget = min(2_000L, budget.remainingMs() / 4)
                    val probed = withTimeoutOrNull(probeBudget) { discovery.probe(seedHost, fallbackTtlMs, nowMs()) }
                    currentCoroutineContext().ensureActive()
                    synchronized(lock) { ensureCurrent(gen) }
                    // A status is recorded only when the seed host is also a stored entry; -1
                    // marks a failed probe.
                    if (entries.any { it.host == seedHost }) {
                        statuses[seedHost] = probed?.ttlMs ?: -1L
                        probed?.let { endpointSeeds[seedHost] = it }
                    }
                    if (probed != null) return probed
                    LoggerHolder.Logger.log("SeedDomainManager", "host seed unavailable; using SDK discovery")
                }

                val nonRemote = entries.filterNot { it.host == seedHost }
                if (nonRemote.isNotEmpty()) {
                    // Half of the remaining budget, capped at probeTimeoutMs; with 6000 ms left
                    // and a 4000 ms cap, it gets 3000.
                    val preferredProbeBudget = min(probeTimeoutMs, budget.remainingMs() / 2)
                    val preferredSeed = withTimeoutOrNull(preferredProbeBudget) {
                        discovery.probeAll(
                            hosts = nonRemote.map { it.host },
                            fallbackTtlMs = fallbackTtlMs,
                            nowMs = nowMs(),
                            onResult = { host, result ->
                                statuses[host] = result?.ttlMs ?: -1L
                                result?.let { endpointSeeds[host] = it }
                            },
                        )
                    }
                    if (preferredSeed != null) return preferredSeed
                }

                currentCoroutineContext().ensureActive()
                synchronized(lock) { ensureCurrent(gen) }
                // Marks hosts that never answered as failed without overwriting a recorded TTL.
                entries.forEach { statuses.putIfAbsent(it.host, -1L) }
                LoggerHolder.Logger.log(
                    "SeedDomainManager",
                    if (entries.isEmpty()) "no local seeds; using built-in entry points" else "all local seeds unavailable; using built-in entry points",
                )
                return discovery.fallback(fallbackTtlMs, nowMs(), budget)
            }

            lookupSeeds()
        }

        currentCoroutineContext().ensureActive()
        return synchronized(lock) {
            ensureCurrent(gen)
            // Identity comparison finds which probed host produced the result; it is null when the
            // result came from fallback or is null.
            val selectedHost = endpointSeeds.entries.firstOrNull { it.value === result }?.key
            val preferred = (result?.seeds ?: emptyList())
                .mapNotNull { discovery.endpointFor(it.host)?.toString()?.trimEnd('/') }
                .distinct()
                .take(32)
            // Hosts whose probe result is still fresh enough: true when reachable, false when not.
            val reachability = LinkedHashMap<String, Boolean>()
            // A status counts only if it failed or its TTL is at least the result's TTL. With a
            // result TTL of 300000 and a host TTL of 60000, the host is left out and reprobed in
            // the background.
            statuses.forEach { (host, ttl) ->
                if (ttl == -1L || ttl >= (result?.ttlMs ?: fallbackTtlMs)) {
                    reachability[host] = ttl != -1L
                }
            }
            storeSeeds(entries, preferred, reachability, selectedHost)
            // Stored and preferred hosts without a usable status; refreshJob is kept so invalidate
            // can cancel their probing.
            val unknown = (entries.map { it.host } + preferred)
                .distinct()
                .filter { it !in reachability }
            if (unknown.isNotEmpty()) {
                refreshJob = scope.launch {
                    refreshSeeds(unknown, result, fallbackTtlMs, gen, reachability, entries, preferred, selectedHost)
                }
            }
            result
        }
    }

    private suspend fun refreshSeeds(
        hosts: List<String>,
        selected: LookupResult?,
        fallbackTtlMs: Long,
        gen: Long,
        status: MutableMap<String, Boolean>,
        entries: List<SeedEntry>,
        preferred: List<String>,
        selectedHost: String?,
    ) {
        // The whole background refresh is bounded by refreshTimeoutMs.
        withTimeoutOrNull(refreshTimeoutMs) {
            coroutineScope {
                // At most eight probes run at once.
                val semaphore = Semaphore(8)
                hosts.forEach { host ->
                    launch {
                        val probed = semaphore.withPermit {
                            // With the defaults this is min(4000, 8000 / 2) = 4000 ms per probe.
                            val probeBudget = min(probeTimeoutMs, lookupBudgetMs / 2)
                            withTimeoutOrNull(probeBudget) { discovery.probe(host, selected?.ttlMs ?: fallbackTtlMs, nowMs()) }
                        }
                        currentCoroutineContext().ensureActive()
                        synchronized(lock) {
                            if (gen == generation) {
                                // Each answer is saved at once, so the store reflects progress
                                // even if later probes time out.
                                status[host] = probed != null
                                storeSeeds(entries, preferred, status, selectedHost)
                            }
                        }
                    }
                }
            }
        }
        // A refresh cancelled by invalidate or close stops here without the final write.
        currentCoroutineContext().ensureActive()
        synchronized(lock) {
            if (gen == generation) {
                // Hosts not answered before refreshTimeoutMs count as unreachable.
                hosts.forEach { status.putIfAbsent(it, false) }
                storeSeeds(entries, preferred, status, selectedHost)
            }
        }
    }

    // Keeps at most three seeds, preferring reachable hosts and replacing failed ones first.
    private fun storeSeeds(
        entries: List<SeedEntry>,
        preferred: List<String>,
        status: Map<String, Boolean>,
        selectedHost: String?,
    ) {
        // All entries share this timestamp, so fresh entries and backoff deadlines line up.
        val timestamp = nowMs()
        val currentMetadata = entries.associateBy { it.host }
        val selected = mutableListOf<String>()
        // Starts from every current entry; reachable preferred hosts are then added or swapped in.
        selected.addAll(entries.map { it.host })
        var successUpdated = false
        preferred.filter { status[it] == true && it !in selected }.forEach { host ->
            when {
                // There is free room below three, so the host is added.
                selected.size < 3 -> selected.add(host)
                // Otherwise the last failed host other than selectedHost is replaced. For entries
                // [a, b, c] with a and c failed and b selected, the first new host replaces c and
                // the next replaces a.
                selected.indexOfLast { status[it] == false && it != selectedHost }.takeIf { it >= 0 } != null ->
                    selected[selected.indexOfLast { status[it] == false && it != selectedHost }] = host

                // At most once, and only when every stored entry is reachable, the last stored
                // host that is neither selectedHost nor preferred is swapped out.
                !successUpdated && entries.all { status[it.host] == true } -> {
                    selected
                        .indexOfLast { candidate ->
                            candidate in currentMetadata &&
                                candidate != selectedHost &&
                                candidate !in preferred
                        }
                        .takeIf { it >= 0 }
                        ?.let {
                            selected[it] = host
                            successUpdated = true
                        }
                }
            }
        }
        // Reachable hosts sort first, then unknown, then failed; ties follow preferred order, with
        // non-preferred hosts last in their existing order.
        val knownOrder = compareBy<String>(
            { when (status[it]) { true -> 0; null -> 1; false -> 2 } },
            { preferred.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE },
        )
        val updated = selected.sortedWith(knownOrder).take(3).map { host ->
            val known = currentMetadata[host] ?: SeedEntry(host, timestamp)
            when (status[host]) {
                true -> SeedEntry(host, timestamp)
                // Failure count grows by one, saturating at Int.MAX_VALUE, and retries are held
                // off for 60 s from now.
                false -> known.copy(
                    failureCount = (known.failureCount.toLong() + 1)
                        .coerceAtMost(Int.MAX_VALUE.toLong())
                        .toInt(),
                    backoffUntilMs = timestamp + 60_000L,
                )
                null -> known
            }
        }
        // Writes only when the list differs from what is stored, which avoids a save on every
        // refresh answer that changes nothing.
        if (updated != store.load()) store.save(updated)
    }
}
