package app.seeds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

// Asks API hosts (GET <host>/api/probe) which seeds they offer. The built-in entry points come
// from the system property live.sdk.entryPoints (comma-separated base URLs).
internal class SeedDiscovery(
    private val entryPoints: List<String> =
        System.getProperty("live.sdk.entryPoints").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
) {
    fun endpointFor(host: String): URI? = runCatching { URI(host.trim()) }.getOrNull()
        ?.takeIf { (it.scheme == "http" || it.scheme == "https") && it.host != null }

    // A host-configured seed may be given without a scheme.
    fun seedEndpoint(host: String): URI? = endpointFor(if ("://" in host) host else "https://$host")

    // ttlMs is the TTL used when the answer gives none.
    suspend fun probe(host: String, ttlMs: Long, nowMs: Long): LookupResult? = coroutineScope {
        val endpoint = endpointFor(host) ?: return@coroutineScope null
        val connection = URL(endpoint.toString().trimEnd('/') + "/api/probe").openConnection() as HttpURLConnection
        val answer = async(Dispatchers.IO) {
            runCatching {
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val seeds = json.getJSONArray("seeds")
                LookupResult((0 until seeds.length()).map { LookupResult.Seed(seeds.getJSONObject(it).getString("host")) }, json.optLong("ttlMs", ttlMs))
            }.getOrNull()
        }
        // Disconnecting also ends a read that a cancelled probe left waiting on a silent host.
        try { answer.await() } finally { connection.disconnect() }
    }

    // Probes all hosts at once; the first answer wins and the other probes are cancelled.
    suspend fun probeAll(
        hosts: List<String>,
        fallbackTtlMs: Long,
        nowMs: Long,
        onResult: (String, LookupResult?) -> Unit,
    ): LookupResult? = channelFlow {
        hosts.forEach { host -> launch { send(probe(host, fallbackTtlMs, nowMs).also { onResult(host, it) }) } }
    }.firstOrNull { it != null }

    suspend fun fallback(ttlMs: Long, nowMs: Long, budget: LookupBudget): LookupResult? =
        withTimeoutOrNull(budget.remainingMs()) { probeAll(entryPoints, ttlMs, nowMs) { _, _ -> } }
}
