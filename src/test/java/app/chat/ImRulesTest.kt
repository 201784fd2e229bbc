/*
 * Unit checks for the pieces that ImManager's room chat is built from. They cover a message-id
 * cache, dispatch tied to a generation and a room, the history reveal timing and its paging stop,
 * a logout guard that reports one outcome type, and a section that closes only after the runs in
 * progress finish. Each test drives one piece directly with queues, latches and threads, with no
 * chat client.
 */
package app.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The rules ImManager's room chat rests on. */
class ImRulesTest {
    @Test
    fun dedupCacheKeepsTheNewestIdsPerRoom() {
        // Traced: a comes back as new after b and r2's a are stored, while b is still known; the
        // blank id is never remembered.
        val cache = MessageIdCache(2)
        assertTrue(cache.isNewMessage("r1", "a"))
        assertFalse(cache.isNewMessage("r1", "a"))
        assertTrue(cache.isNewMessage("r2", "a"))
        assertTrue(cache.isNewMessage("r1", "b"))
        assertTrue(cache.isNewMessage("r1", "a"))
        assertFalse(cache.isNewMessage("r1", "b"))
        assertTrue(cache.isNewMessage("r1", " "))
        assertTrue(cache.isNewMessage("r1", " "))
    }

    @Test
    fun dispatchIsBoundToGenerationAndRoom() {
        val queue = ArrayList<Runnable>()
        // The executor only queues runnables, so nothing is delivered until run drains the queue;
        // this lets the generation or the binding change between dispatch and delivery.
        val dispatcher = RoomEventDispatcher { queue += it }
        val got = ArrayList<Any?>()
        val sink: (Map<*, *>) -> Unit = { got += it["n"] }
        var binding = RoomBoundDispatch.RoomBinding("r1", 1)
        val bound = RoomBoundDispatch(dispatcher) { binding }
        fun run() = queue.toList().also { queue.clear() }.forEach(Runnable::run)

        // n=1 is dropped because the generation advances before it runs, and n=3 has no sink. n=4
        // is dropped because the binding moves to r2. n=5 has the wrong generation. That leaves 2
        // and 6.
        bound.dispatchForRoom("r1", 1, sink, mapOf("n" to 1))
        dispatcher.advanceGeneration()
        bound.dispatchForRoom("r1", 1, sink, mapOf("n" to 2))
        bound.dispatchForRoom("r1", 1, null, mapOf("n" to 3))
        run()
        bound.dispatchForRoom("r1", 1, sink, mapOf("n" to 4))
        binding = RoomBoundDispatch.RoomBinding("r2", 2)
        bound.dispatchForRoom("r2", 1, sink, mapOf("n" to 5))
        bound.dispatchForRoom("r2", 2, sink, mapOf("n" to 6))
        run()
        assertEquals(listOf(2, 6), got)
    }

    @Test
    fun historyRevealScheduleAndPagingStops() {
        // Traced: three chats give delays 0, 100 and 600 with completion at 1100, one chat gives 0
        // and 100, and a negative count gives nothing and 0.
        assertEquals(RoomHistoryRevealSchedule(listOf(0L, 100L, 600L), 1100L), RoomHistoryReveal.buildRevealSchedule(3))
        assertEquals(RoomHistoryRevealSchedule(listOf(0L), 100L), RoomHistoryReveal.buildRevealSchedule(1))
        assertEquals(RoomHistoryRevealSchedule(emptyList<Long>(), 0L), RoomHistoryReveal.buildRevealSchedule(-2))
        // The second argument goes into the message id, and the negative count is reported as 0.
        val complete = RoomHistoryReveal.historyCompleteEvent("r1", 4, -1)
        assertEquals(listOf("history-complete:r1:4", 0, true), listOf(complete["messageId"], complete["historyChatCount"], complete["isHistory"]))

        // In these cases more is revealed only while the first number is under 5, the second is
        // under 100 and the flag is true.
        assertTrue(RoomHistoryReveal.canRevealMore(4, 99, true, 5, 100))
        assertFalse(RoomHistoryReveal.canRevealMore(5, 10, true, 5, 100))
        assertFalse(RoomHistoryReveal.canRevealMore(0, 100, true, 5, 100))
        assertFalse(RoomHistoryReveal.canRevealMore(0, 10, false, 5, 100))
    }

    @Test
    fun sessionLogoutGuardOutcomes() {
        val outcomes = LinkedBlockingQueue<ReplacementLogoutOutcome>()
        fun guard(logout: () -> Int, stillLoggedIn: () -> Boolean) =
            SessionLogoutGuard(logout, stillLoggedIn, Executors.newSingleThreadExecutor(), Runnable::run)
        fun SessionLogoutGuard.outcome(): ReplacementLogoutOutcome {
            // Each outcome is awaited for at most five seconds through the blocking queue.
            logoutAsync { outcomes.put(it as ReplacementLogoutOutcome) }
            return outcomes.poll(5, TimeUnit.SECONDS)!!
        }

        val logouts = AtomicInteger()
        val clean = guard({ logouts.incrementAndGet(); 0 }, { false })
        // A clean outcome is reused: the second request does not call logout again, so the count
        // stays at 1.
        assertEquals(ReplacementLogoutOutcome(true, 0, false), clean.outcome())
        assertEquals(ReplacementLogoutOutcome(true, 0, false), clean.outcome())
        assertEquals(1, logouts.get())

        val stuck = guard({ logouts.incrementAndGet(); 0 }, { true })
        // While the user still appears logged in, the outcome is (false, 0, true), and a later
        // request calls logout again, bringing the total to 3.
        assertEquals(ReplacementLogoutOutcome(false, 0, true), stuck.outcome())
        stuck.outcome()
        assertEquals(3, logouts.get())

        val failing = guard({ error("client gone") }, { error("client gone") })
        // Callbacks that throw give (false, -1, true).
        assertEquals(ReplacementLogoutOutcome(false, -1, true), failing.outcome())
        val cancelled = guard({ 0 }, { false })
        // cancelNow before any request gives the same failure triple.
        cancelled.cancelNow()
        assertEquals(ReplacementLogoutOutcome(false, -1, true), cancelled.outcome())
    }

    @Test
    fun exclusiveSectionClosesAndWaitsForActiveRuns() {
        val closed = AtomicInteger()
        val section = ExclusiveSection(null) { closed.incrementAndGet() }
        // While nothing holds the section, runIfActive returns the block's result.
        assertEquals("ran", section.runIfActive { "ran" })

        val order = CopyOnWriteArrayList<String>()
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        val active = thread { section.runIfActive { inside.countDown(); release.await(); order += "active" } }
        inside.await()
        val closer = thread { order += section.runExclusive { "exclusive" } as String }
        // The closer is waited for until it is blocked or waiting, proving that runExclusive holds
        // back while the active run is inside.
        while (closer.state == Thread.State.NEW || closer.state == Thread.State.RUNNABLE) Thread.sleep(1)
        assertTrue(order.isEmpty())
        release.countDown()
        active.join()
        closer.join()
        assertEquals(listOf("active", "exclusive"), order)
        // After runExclusive, blocks no longer run and null comes back; by the end the close
        // callback has run once.
        assertNull(section.runIfActive { "late" })
        section.close()
        assertEquals(1, closed.get())
    }
}
