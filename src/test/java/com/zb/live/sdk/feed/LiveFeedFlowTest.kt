package com.zb.live.sdk.feed

import android.view.View
import app.lease.LiveSdk
import livecore.PagerSlot
import model.LiveRoom
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.PlayerController
import room.LiveMode
import room.RoomCoordinator
import standin.api.LiveApiServer
import standin.video.VideoEngine
import testing.LiveTestHost

/** Feed, rooms and playback as the container joins them: pager, controller, coordinator, RTC facade. */
@RunWith(RobolectricTestRunner::class)
class LiveFeedFlowTest {
    /**
     * Shared by all callbacks of one open; open clears it, so assertions see only the events of
     * the current setup.
     */
    private val events = ArrayList<Pair<String, Any?>>()
    private lateinit var pager: LiveFeedPager
    private lateinit var feed: LiveFeedController
    private lateinit var coordinator: RoomCoordinator

    /**
     * Restarts the SDK against the given server before building the graph; the ticket test passes
     * its own server subclass here.
     */
    private fun open(server: LiveApiServer = LiveApiServer.start()): LiveApiServer {
        LiveTestHost.start(server)
        events.clear()
        pager = LiveFeedPager(RuntimeEnvironment.getApplication(), null).apply { layout(0, 0, 1080, 2000) }
        val player = PlayerController()
        feed = LiveFeedController(pager, player, false)
        coordinator = RoomCoordinator(feed, player)
        // Center changes reach the coordinator, and the in-room swipe tests depend on this link to
        // switch rooms.
        feed.setOnCenterRoomChanged { room, index -> coordinator.onCenterRoomChanged(room, index) }
        feed.setOnIndexChanged { room, index -> events += "index" to "$index:${room.id}" }
        // A tap on the center page goes straight to enterRoom.
        feed.setOnRoomTapped(coordinator::enterRoom)
        feed.setOnRoomClosed { room, _ -> events += "closed" to room.id }
        feed.setOnRoomUnavailable { coordinator.handleRoomUnavailable() }
        feed.setOnRoomsLoaded { rooms, more, page -> events += "loaded" to listOf(rooms.size, more, page) }
        feed.setOnRoomsAppended { rooms, total, more, page -> events += "appended" to listOf(rooms.size, total, more, page) }
        feed.setOnRefreshing { events += "refreshing" to it }
        feed.setOnCoversVisibleChanged { events += "covers" to it }
        coordinator.setOnModeChanged { events += "mode" to it.toEventPayload() }
        coordinator.setOnEnterRoom { room, session -> events += "enter" to listOf(room.id, JSONObject(session.payloadJson).getString("imRoomId")) }
        coordinator.setOnRoomSwitched { room, session -> events += "switched" to listOf(room.id, session.viewerCount) }
        coordinator.setOnEnterFailed { events += "enter_failed" to it }
        coordinator.setOnRoomError { room, message, code, switch -> events += "room_error" to listOf(room.id, message, code, switch) }
        coordinator.setOnExitRoom { events += "exit" to null }
        // When the coordinator resumes the feed, center playback restarts.
        coordinator.setOnResumeFeed { feed.resumeCenterPlayback() }
        val rtc = LiveSdk.rtc()
        // The first frame is passed to the feed with the RTC's current room id, which hides the
        // center cover in the first-frame test.
        rtc.setOnFirstFrame { feed.onFirstFrame(rtc.currentRoomId()!!); events += "first_frame" to rtc.currentRoomId() }
        rtc.setOnStreamLost { reason, _ -> events += "lost" to reason }
        rtc.setOnJoinFailed { events += "join_failed" to it }
        feed.start()
        // Every test starts with page 1 loaded.
        await("loaded")
        return server
    }

    /**
     * Polls through LiveTestHost.idle, so the test fails with a timeout after 5 s if the event
     * never arrives.
     */
    private fun await(event: String) = LiveTestHost.idle { events.any { it.first == event } }

    private fun last(event: String) = events.last { it.first == event }.second

    private fun gesture(vararg ys: Float) = LiveTestHost.drag(pager, *ys)

    /**
     * Finds the center slot through the texture bound to the center room's id, so the center room
     * must have a texture.
     */
    private fun centerSlot() = pager.getTextureForRoom(feed.centerRoom()!!.id)!!.parent as PagerSlot

    @Test
    fun roomsLoadSwipeLoadMoreAndPullToRefresh() {
        open()
        // Page 1 holds 10 rooms and reports that more pages exist.
        assertEquals(listOf(10, true, 1), last("loaded"))
        assertEquals("recommend:1", feed.navContext()?.key)
        // 1500 to 900 is a 600 px drag, 30% of the 2000 px height, so the feed moves to index 1,
        // room r2.
        gesture(1500f, 1300f, 900f, 900f)
        assertEquals("1:r2", last("index"))
        feed.select(8) // near the end: page 2 is appended
        await("appended")
        // Page 2 adds 2 rooms for a total of 12 and reports no further pages.
        assertEquals(listOf(2, 12, false, 2), last("appended"))
        assertEquals(12, feed.rooms().size)
        feed.select(0)
        events.clear()
        gesture(500f, 550f, 700f, 700f) // a pull of 64 px or more on the first page
        await("loaded")
        assertEquals(listOf("refreshing" to true, "refreshing" to false), events.filter { it.first == "refreshing" })
        // The refresh changes the feed context key from recommend:1 to recommend:2.
        assertEquals("recommend:2", feed.getFeedContext().key)
    }

    @Test
    fun tapEntersSwipeSwitchesExitReturnsToFeed() {
        open()
        coordinator.setOnSecondaryRequested { events += "secondary" to null }
        // A tap at rest first asks for the secondary page; no entry happens until
        // onSecondaryPrepared(true).
        gesture(1000f, 1000f)
        coordinator.onSecondaryPrepared(false) // declined: no entry
        gesture(1000f, 1000f)
        // Declining does not block a new request, so the second tap asks again.
        assertEquals(2, events.count { it.first == "secondary" })
        coordinator.onSecondaryPrepared(true)
        await("enter")
        assertEquals(LiveMode.ROOM, coordinator.currentMode())
        assertEquals(listOf("r1", "im-r1"), last("enter"))
        // The session id differs per entry, so it is left out of the compared mode payload.
        assertEquals(mapOf("mode" to "room", "roomId" to "r1", "index" to 0), (last("mode") as Map<*, *>).filterKeys { it != "sessionId" })
        gesture(1500f, 1300f, 900f, 900f)
        await("switched")
        assertEquals(listOf("r2", 1), last("switched"))
        coordinator.exitRoom(true)
        assertEquals(LiveMode.FEED, coordinator.currentMode())
        assertEquals("feed", (last("mode") as Map<*, *>)["mode"])
        assertTrue(events.any { it.first == "exit" })
    }

    @Test
    fun inRoomSwitchFailureAbortAndClosedRoom() {
        val server = open()
        gesture(1000f, 1000f)
        await("enter")
        // Closing r2 on the server before the swipe makes the switch fail with code 410, and the
        // error carries the switch flag set to true.
        server.closeRoom("r2")
        gesture(1500f, 1300f, 900f, 900f)
        await("room_error")
        assertEquals(listOf("r2", "room closed", 410, true), last("room_error"))
        server.closeRoom("r1")
        feed.select(2) // a switch to r3 under way is dropped: back to r1, found closed
        // Aborting while the switch to r3 is under way returns the center to index 0. Because r1
        // is now closed too, a second room_error arrives, this time with the switch flag false.
        coordinator.abortPendingEntry()
        LiveTestHost.idle { events.count { it.first == "room_error" } == 2 }
        assertEquals(listOf("r1", "room closed", 410, false), last("room_error"))
        assertEquals(0, feed.centerIndex())
        // No switch succeeded at any point in this test.
        assertTrue(events.none { it.first == "switched" })
    }

    @Test
    fun firstFrameHidesCenterCoverThenStreamLostAndJoinFailure() {
        val server = open()
        // The center cover shows before playback starts.
        assertEquals(View.VISIBLE, centerSlot().cover.visibility)
        feed.resumeCenterPlayback()
        await("first_frame")
        assertEquals("r1", last("first_frame"))
        assertEquals(View.GONE, centerSlot().cover.visibility)
        assertEquals(false, last("covers"))
        assertTrue(LiveSdk.rtc().isPlaying("r1"))
        // Closing the playing room on the server is reported as a lost stream with reason
        // room_closed.
        server.closeRoom("r1")
        await("lost")
        assertEquals("room_closed", last("lost"))
        // Joins to r2 are refused only while the try block runs; the finally clears the refusal so
        // it does not carry into other tests.
        VideoEngine.refuseJoins("r2", "channel refused")
        try {
            feed.select(1)
            await("join_failed")
            assertEquals("channel refused", last("join_failed"))
        } finally {
            VideoEngine.refuseJoins("r2", null)
        }
    }

    @Test
    fun closedRoomFailsEntryAndPageSelectionEnters() {
        val server = open()
        server.closeRoom("r2")
        // Selecting a closed room reports it through onRoomClosed.
        feed.select(1)
        await("closed")
        // Tapping the closed room then fails entry with the server's message and leaves the
        // coordinator in FEED mode.
        gesture(1000f, 1000f)
        await("enter_failed")
        assertEquals("room closed", last("enter_failed"))
        assertEquals(LiveMode.FEED, coordinator.currentMode())
        // The page hands a room back in the shape it was given.
        coordinator.onRoomSelected(LiveRoom.fromPayload(JSONObject(feed.rooms()[4].toPayload())))
        await("enter")
        assertEquals(listOf("r5", "im-r5"), last("enter"))
        // Entering from a page selection also moves the feed's center to that room's index.
        assertEquals(4, feed.centerIndex())
    }

    @Test
    fun ticketRoomStaysMaskedUnlessEntitled() {
        // Runs the whole setup twice: once for a viewer who is not entitled and once for one who
        // is.
        for (paid in listOf(false, true)) {
            // Only test code may answer paid.
            open(object : LiveApiServer() {
                override fun entitled(userId: String, roomId: String) = paid
            })
            feed.resumeCenterPlayback()
            feed.select(2)
            // Waits until r3's live-access check has settled to null and its first frame has
            // arrived, so the mask state checked below no longer changes.
            LiveTestHost.idle { pager.roomLiveAccessState!!("r3") == null && LiveSdk.rtc().hasFirstFrame("r3") }
            val slot = centerSlot()
            // Only the entitled viewer sees the video unmasked; the cover hides either way once a
            // frame has arrived.
            assertEquals(if (paid) View.GONE else View.VISIBLE, slot.mask.visibility)
            assertEquals(View.GONE, slot.cover.visibility)
        }
    }
}
