/*
 * Exercises LiveFeedPager on its own, laid out 1080 by 2000 with three rooms, and also the
 * standalone mask, preview and animation-gate rules. The pager's listener records page selections
 * and pull refreshes. Drags go through LiveTestHost.drag, which sends one finger at x 500 and then
 * advances the main looper 300 ms so settle animations finish. Slot lookups search the pager's
 * three child slots by room id, so only rooms currently bound to a slot can be found.
 */
package com.zb.live.sdk.feed

import android.view.View
import livecore.AnimationGate
import livecore.MaskPolicy
import livecore.PagerSlot
import livecore.PreviewPolicy
import model.LiveRoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.LiveTestHost

/** The pager's rules (index clamping, drag and pull thresholds, slot states) and the feed's policies. */
@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    /**
     * Indexes reported through onPageSelected, in order. setRooms reports nothing: after two
     * setRooms calls, the clamp test finds only the setCurrentIndex result here.
     */
    private val selected = ArrayList<Int>()
    private var refreshes = 0
    /**
     * Room a has video, b has none and t is a ticket room; the slot-state test depends on these
     * three differences.
     */
    private val rooms = listOf(room("a"), room("b", video = false), room("t", access = "ticket"))

    /**
     * Only the id, video flag and access type vary; the other text fields are empty.
     */
    private fun room(id: String, video: Boolean = true, access: String = "free") = LiveRoom(id, "", "", "", "", "", video, access)

    private val pager = LiveFeedPager(RuntimeEnvironment.getApplication(), null).apply {
        layout(0, 0, 1080, 2000)
        listener = object : LiveFeedPager.Listener {
            override fun onPageSelected(index: Int, room: LiveRoom) { selected += index }
            override fun onPreload(room: LiveRoom, direction: Int) {}
            override fun onTap(room: LiveRoom) {}
            override fun onProgress(position: Int, offset: Float, height: Int, phase: String) {}
            override fun onDraggingChanged(dragging: Boolean) {}
            override fun onPullRefresh() { refreshes++ }
        }
        setRooms(rooms, 0)
    }

    private fun drag(vararg ys: Float) = LiveTestHost.drag(pager, *ys)

    private fun slot(id: String) = (0 until 3).map { pager.getChildAt(it) as PagerSlot }.first { it.roomId == id }

    @Test
    fun pagerClampsIndexes() {
        // An index past the end clamps to the last room (5 becomes 2), a negative one clamps to 0,
        // and an empty list leaves position 0.
        pager.setRooms(rooms, 5)
        assertEquals(2, pager.currentPosition())
        pager.setCurrentIndex(-4, false)
        assertEquals(listOf(0), selected)
        pager.jumpTo(9)
        assertEquals(2, pager.currentPosition())
        pager.setRooms(emptyList(), 3)
        assertEquals(0, pager.currentPosition())
    }

    @Test
    fun dragSettlesPastFifteenPercentAndPullRefreshesFrom64() {
        drag(1500f, 1400f, 1150f, 1150f) // -350 of 2000: the next room
        drag(1500f, 1400f, 1300f, 1300f) // -200: back to the same room
        // 350 of 2000 is 17.5%, past the 15% threshold, so the page advances to 1. 200 is 10%, so
        // the page springs back and still reports index 1 a second time.
        assertEquals(listOf(1, 1), selected)
        pager.setCurrentIndex(2, true)
        drag(700f, 700f) // a tap that catches the settle finishes it
        // The animated jump to 2 is reported once, and it leaves the offset at 0.
        assertEquals(listOf(1, 1, 2), selected)
        assertEquals(0f, pager.currentOffset())
        pager.jumpTo(0)
        // A pull on the first page from 500 to 563 is 63 px, one short of 64, so nothing
        // refreshes; 564 makes exactly 64 and refreshes once.
        drag(500f, 560f, 563f, 563f)
        assertEquals(0, refreshes)
        drag(500f, 560f, 564f, 564f)
        assertEquals(1, refreshes)
        drag(500f, 400f, 480f, 480f) // up, then back down: the page follows and settles, no refresh
        assertEquals(1, refreshes)
        assertEquals(0f, pager.currentOffset())
    }

    @Test
    fun slotStateFollowsVideoAccessAndReadiness() {
        var ready = false
        var ticketPending: Boolean? = true
        var accessPending: Boolean? = false
        // The three hooks read the local vars, so changing a var and calling refresh re-evaluates
        // the slots.
        pager.centerStreamReady = { ready }
        pager.ticketVideoMaskState = { ticketPending }
        pager.roomLiveAccessState = { accessPending }
        pager.refresh()
        assertEquals(View.VISIBLE, slot("a").cover.visibility) // waiting for the stream
        ready = true
        pager.refresh()
        assertEquals(View.GONE, slot("a").cover.visibility)
        assertNull(slot("b").getTexture()) // no video: cover only
        assertEquals(View.VISIBLE, slot("b").cover.visibility)
        // Jumping to t puts the ticket room in the center slot while its ticket check is still
        // pending.
        pager.jumpTo(2)
        assertEquals(View.VISIBLE, slot("t").mask.visibility) // ticket unpaid: masked
        ticketPending = false
        pager.refresh()
        // Once the ticket check settles as not pending and the stream is ready, both the mask and
        // the cover hide.
        assertEquals(listOf(View.GONE, View.GONE), listOf(slot("t").mask.visibility, slot("t").cover.visibility))
        // A pending live-access check brings the mask back even though the ticket check has
        // settled.
        accessPending = true
        pager.refresh()
        assertEquals(View.VISIBLE, slot("t").mask.visibility) // live access still checked
    }

    @Test
    fun maskAndPreviewPoliciesAndAnimationGate() {
        // MaskPolicy lets a free room through even with a request pending. A ticket room passes
        // only in the center slot with no request pending.
        assertTrue(MaskPolicy.allow("free", isCenterSlot = false, maskRequestPending = true))
        assertTrue(MaskPolicy.allow("ticket", isCenterSlot = true, maskRequestPending = false))
        assertFalse(MaskPolicy.allow("ticket", isCenterSlot = true, maskRequestPending = true))
        assertFalse(MaskPolicy.allow("ticket", isCenterSlot = false, maskRequestPending = false))
        // These four cases pin PreviewPolicy's results: false for (true, true, true) and (true,
        // false, false), true for the other two.
        assertTrue(PreviewPolicy.allow(false, false, true))
        assertTrue(PreviewPolicy.allow(true, true, false))
        assertFalse(PreviewPolicy.allow(true, true, true))
        assertFalse(PreviewPolicy.allow(true, false, false))
        // A token from issue stays current only until the next issue or invalidate, and passing
        // true as the second argument rejects even the newest token.
        val gate = AnimationGate()
        val first = gate.issue()
        assertTrue(gate.isCurrent(first, false))
        assertFalse(gate.isCurrent(first, true))
        val second = gate.issue()
        assertFalse(gate.isCurrent(first, false))
        gate.invalidate()
        assertFalse(gate.isCurrent(second, false))
    }
}
