/*
 * Exercises SeedDomainManager's choice of API hosts against loopback servers that answer
 * /api/probe, sockets that accept but never reply, and ports where nothing listens. Each manager
 * tries a seed host, the stored seeds and the SeedDiscovery entry points, each within its share of
 * a lookup budget, on a clock fixed at NOW. The tests check the returned seeds and the stored
 * entries, including failure counts and back-off times, and every closer runs in reverse order at
 * tearDown.
 */
package app.seeds

import android.content.Context
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SeedDomainManagerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun tearDown() = closers.asReversed().forEach { it() }

    /**
     * The store is seeded through super.save in init, so saves counts only the writes made by the
     * manager.
     */
    private inner class CountingStore(vararg entries: SeedEntry) : SeedStore(app) {
        var saves = 0
        init { super.save(entries.toList()) }
        override fun save(entries: List<SeedEntry>) { saves++; super.save(entries) }
    }

    // A host answering /api/probe as the stand-in API server does, after delayMs; it offers itself unless told otherwise.
    private fun host(delayMs: Long = 0, seeds: (String) -> List<String> = { listOf(it) }): HttpServer {
        // Port 0 picks a free loopback port; the cached pool lets a delayed probe run without
        // holding up other requests.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/probe") { ex ->
            Thread.sleep(delayMs)
            // The body lists each offered host as an object with a host field, next to a ttlMs of
            // 300 000.
            val offered = JSONArray(seeds(server.url).map { JSONObject().put("host", it) })
            val body = JSONObject().put("seeds", offered).put("ttlMs", 300_000).toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Stopping the server does not end its executor, so the executor is shut down in the same
        // closer.
        closers += { server.stop(0); (server.executor as ExecutorService).shutdownNow() }
        return server
    }

    private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

    // Accepts connections and never answers.
    private fun silentHost() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        .let { s -> closers += { s.close() }; "http://127.0.0.1:${s.localPort}" }

    /**
     * The socket is closed at once, so nothing listens on the returned port.
     */
    private fun deadHost() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    private fun manager(store: SeedStore, vararg entryPoints: String, budgetMs: Long = 2_000, seedHost: String? = null) =
        SeedDomainManager(store, SeedDiscovery(entryPoints.toList()), nowMs = { NOW }, lookupBudgetMs = budgetMs, seedHost = seedHost)
            .also { m -> closers += { m.close() } }

    /**
     * Polls every 50 ms for up to 10 s, then asserts once more so that a timeout reports the last
     * value.
     */
    private fun <T> eventually(expected: T, actual: () -> T) {
        val end = System.currentTimeMillis() + 10_000
        while (actual() != expected && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(expected, actual())
    }

    @Test
    fun failedLocalSeedsFallBackToEntryPointsAndAtMostThreeReachableSeedsAreKept() {
        val dead = deadHost()
        val b = host().url
        val c = host().url
        val entry = host(seeds = { listOf(it, b, c) }).url
        val result = runBlocking { manager(CountingStore(SeedEntry(dead, 0)), entry).selectSeed(300_000) }
        // The entry's answer lists itself, b and c, and selectSeed returns them in that order; the
        // dead stored seed is left out.
        assertEquals(listOf(entry, b, c), result!!.seeds.map { it.host })
        // Once the background refresh reached the offered hosts they replace the failed one; a new
        // store on the same device reads them back.
        eventually(listOf(entry, b, c).map { SeedEntry(it, NOW) }) { SeedStore(app).load() }
    }

    @Test
    fun seedsAreOrderedReachableUnknownFailedAndFailuresBackOff() {
        val reachable = host(delayMs = 300).url
        val silent = silentHost()
        val failed = deadHost()
        // The seeds are stored worst first, and after the lookup the store reads reachable,
        // unknown, failed; a failure count of Int.MAX_VALUE stays at that value, with the back-off
        // set to NOW + 60 000.
        val store = CountingStore(SeedEntry(failed, 0, Int.MAX_VALUE), SeedEntry(silent, 0), SeedEntry(reachable, 0))
        runBlocking { manager(store, budgetMs = 4_000).selectSeed(300_000) }
        // The first answer ends the lookup, so the silent host is still unknown.
        val backedOff = SeedEntry(failed, 0, Int.MAX_VALUE, NOW + 60_000)
        assertEquals(listOf(SeedEntry(reachable, NOW), SeedEntry(silent, 0), backedOff), store.load())
        // The background refresh gives up on it and counts its first failure.
        eventually(listOf(SeedEntry(reachable, NOW), backedOff, SeedEntry(silent, 0, 1, NOW + 60_000))) { store.load() }
    }

    @Test
    fun eachStageGetsItsShareOfTheBudget() {
        val entry = host().url
        val started = System.nanoTime()
        val m = manager(CountingStore(SeedEntry(silentHost(), 0)), entry, budgetMs = 2_000, seedHost = silentHost())
        val result = runBlocking { m.selectSeed(300_000) }
        // The seed host gets a quarter (500 ms), the local seeds half of the rest (750 ms), the
        // entry points what is left.
        assertEquals(listOf(entry), result!!.seeds.map { it.host })
        // 500 ms on the seed host and 750 ms on the local seed make 1 250 ms before the entry
        // point can answer; the bound of 1 200 ms leaves 50 ms of margin.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 1_200)
    }

    @Test
    fun invalidateDropsTheRunningLookup() {
        val store = CountingStore(SeedEntry(silentHost(), 0))
        val m = manager(store)
        runBlocking {
            val lookup = async { m.selectSeed(300_000) }
            // invalidate comes 300 ms in, while the lookup is still waiting on the silent host
            // within its 2 000 ms budget.
            delay(300)
            m.invalidate()
            // runCatching captures the exception thrown by await so that its type can be checked.
            assertTrue(runCatching { lookup.await() }.exceptionOrNull() is CancellationException)
        }
        assertEquals(0, store.saves)
    }

    @Test
    fun storeIsWrittenOnlyOnChange() {
        val server = host()
        val store = CountingStore(SeedEntry(server.url, NOW))
        val m = manager(store)
        runBlocking { m.selectSeed(300_000) }
        // The stored entry already reads reachable at NOW, so the successful probe changes nothing
        // and nothing is written.
        assertEquals(0, store.saves)
        server.stop(0)
        // With its only host stopped and no entry points, the lookup returns null and records one
        // failure with a 60 000 ms back-off.
        assertEquals(null, runBlocking { m.selectSeed(300_000) })
        assertEquals(listOf(SeedEntry(server.url, NOW, 1, NOW + 60_000)), store.load())
        assertEquals(1, store.saves)
    }

    private companion object {
        /**
         * Because the clock is fixed, expected times such as NOW + 60 000 are exact.
         */
        const val NOW = 1_000L
    }
}
