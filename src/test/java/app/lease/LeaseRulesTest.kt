/*
 * Checks ReservationSlot, which accepts publications, home and token jobs, room jobs, home queries
 * and leases only through tokens checked against the generation and the registration attempt. It
 * also checks VersionCounter. Each test starts from a fresh slot at generation 1 with one shared
 * owner, because JUnit creates a new instance for every test method.
 */
package app.lease

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaseRulesTest {
    private val g = 1L
    private val slot = ReservationSlot(g)
    private val owner = Any()

    @Test
    fun publicationGoesToLatestReservationOnce() {
        // The earlier reservation is stale once a later one exists, so its publish is refused.
        val stale = slot.reservePublication(g)!!
        val latest = slot.reservePublication(g)!!
        assertFalse(slot.tryPublish(stale, "m1").accepted)
        // Publishing null is accepted but leaves the slot open.
        assertTrue(slot.tryPublish(latest, null).accepted)
        slot.register(g, 1, owner)
        // Once sealed, the next publication is accepted with a pending home and the registered
        // owner as the room request, and after that no reservation is granted.
        slot.claimValue(g) // claiming the empty slot seals it
        val pub = slot.tryPublish(slot.reservePublication(g)!!, "m")
        assertEquals(listOf(true, true, owner), listOf(pub.accepted, pub.homePending, pub.roomRequest))
        assertNull(slot.reservePublication(g))
    }

    @Test
    fun jobReservationsNeedTheirPreconditions() {
        val m = Any()
        slot.tryPublish(slot.reservePublication(g)!!, m)
        // A home job needs the slot sealed and the published value itself; a token job also needs
        // setTokenOpen, and a room job needs a registration.
        assertNull(slot.reserveHomeJob(g, m))
        slot.setSealed(g, true)
        assertNull(slot.reserveHomeJob(g, Any()))
        assertNotNull(slot.reserveHomeJob(g, m))
        assertNull(slot.reserveTokenJob(g, m))
        slot.setTokenOpen(g, true)
        assertNotNull(slot.reserveTokenJob(g, m))
        assertNull(slot.reserveRoomJob(g, owner))
    }

    @Test
    fun onlyLatestTokenSetsAndTakeVoidsIt() {
        slot.register(g, 1, owner)
        val older = slot.reserveRoomJob(g, owner)!!
        val newer = slot.reserveRoomJob(g, owner)!!
        // Only the newest room-job token sets; takeRoomJob hands back j2 and voids that token, so
        // j3 is refused.
        assertFalse(slot.setRoomJob(older, "j1"))
        assertTrue(slot.setRoomJob(newer, "j2"))
        assertEquals("j2", slot.takeRoomJob(g))
        assertFalse(slot.setRoomJob(newer, "j3"))

        // An existing home query keeps its token; on an empty slot only the later reserver sets.
        val q1 = slot.reserveHomeQuery(g)
        val q2 = slot.reserveHomeQuery(g)
        assertFalse(slot.setHomeQuery(q1, "x"))
        assertTrue(slot.setHomeQuery(q2, "q"))
        // Once a query is set it is reported as existing, and the q2 token still sets a new value.
        assertEquals("q", slot.reserveHomeQuery(g).existing)
        assertTrue(slot.setHomeQuery(q2, "q2"))
    }

    @Test
    fun attemptsStrictlyIncreaseAndLeaveVoidsLeases() {
        // Attempts must strictly increase: registering 4 again and leaving with 3 are both
        // refused.
        assertTrue(slot.register(g, 4, owner).accepted)
        assertFalse(slot.register(g, 4, Any()).accepted)
        assertFalse(slot.leaveRegistration(g, 3).accepted)
        // While the lease is valid, commitLease runs the block and returns its value.
        assertEquals("done", slot.commitLease(slot.acquireLease(g, owner)!!) { "done" })

        val lease = slot.acquireLease(g, owner)!!
        slot.setRoomJob(slot.reserveRoomJob(g, owner)!!, "job")
        // Leaving with attempt 5 returns the stored room job and voids the earlier lease, so
        // commitLease returns null without running the block.
        val leave = slot.leaveRegistration(g, 5)
        assertTrue(leave.accepted)
        assertEquals("job", leave.roomJob)
        var ran = false
        assertNull(slot.commitLease(lease) { ran = true })
        assertFalse(ran)
    }

    @Test
    fun newGenerationDetachesAndRestarts() {
        slot.register(g, 9, owner)
        val job = slot.reserveRoomJob(g, owner)!!
        slot.setRoomJob(job, "j")
        // Advancing returns the detached room job. Generation 1 tokens and registrations are then
        // refused, while generation 2 accepts attempt 1. Advancing to the current generation again
        // throws.
        assertEquals("j", slot.advanceGeneration(2).roomJob)
        assertFalse(slot.setRoomJob(job, "late"))
        assertFalse(slot.register(g, 10, owner).accepted)
        assertTrue(slot.register(2, 1, owner).accepted)
        assertThrows(IllegalArgumentException::class.java) { slot.advanceGeneration(2) }
    }

    @Test
    fun reserveJoinTakesTwoVersions() {
        val counter = VersionCounter(5)
        val join = counter.reserveJoin()
        // Starting from 5, reserveJoin takes 6 as the fence and 7 as the join, so the next version
        // is 8.
        assertEquals(listOf(6L, 7L, 8L), listOf(join.fence, join.join, counter.nextVersion()))
    }
}
