/*
 * Checks the room-entry lifecycle that RoomEntryPresentation keeps. begin makes an entry pending.
 * submit with the matching id makes it current. markShown clears the pending state but leaves the
 * entry current. A later begin or a cancel ends the earlier entry.
 */
package com.zb.live.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomEntryPresentationTest {
    @Test
    fun entryGoesFromPendingToCurrentToShown() {
        val entries = RoomEntryPresentation()
        entries.begin("e1", fromRoom = false)
        assertTrue(entries.isPending("e1"))
        assertNull(entries.current())
        assertFalse(entries.submit("other"))
        assertTrue(entries.submit("e1"))
        // Right after submit, the entry is both current and still pending.
        assertEquals("e1" to true, entries.current()?.id() to entries.isPending("e1"))
        entries.markShown("e1")
        assertEquals(null to "e1", entries.pending() to entries.current()?.id())
        // cancel gives nothing back once the entry has been shown; it returns the entry only while
        // it is pending.
        assertNull(entries.cancel("e1"))
    }

    @Test
    fun beginReplacesAndCancelEndsAPendingEntryOnce() {
        val entries = RoomEntryPresentation()
        entries.begin("e1", fromRoom = false)
        entries.submit("e1")
        // Beginning e2 drops e1 entirely: e1 is no longer pending, and nothing is current.
        entries.begin("e2", fromRoom = true)
        assertEquals(false to null, entries.isPending("e1") to entries.current())
        assertEquals(true, entries.cancel("e2")?.fromRoom)
        assertNull(entries.cancel("e2"))
        assertFalse(entries.submit("e2"))
    }
}
