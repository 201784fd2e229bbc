package com.zb.live.sdk.feed

import app.lease.LiveSdk
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import model.LiveRoom
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LiveTestHost

/** The container's feed: rooms loaded for the page, the page's live_enterRoom, exit. Needs the web part. */
@RunWith(RobolectricTestRunner::class)
class ContainerFeedTest {
    @Test
    fun containerLoadsRoomsEntersTheSelectedRoomAndExits() {
        LiveTestHost.start()
        val modes = ArrayList<String>()
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onModeChanged(mode: String) { modes += mode }
        })
        val fragment = LiveContainerFragment.newInstance()
        LiveTestHost.embed(fragment)
        LiveTestHost.idle { fragment.latestRecommendLoadEvent?.first == "live_feed_rooms_loaded" }
        val rooms = fragment.latestRecommendLoadEvent!!.second["rooms"] as List<*>
        assertEquals(10, rooms.size)
        // Index 1 selects the second loaded room, whose id the playback wait below expects to be
        // r2.
        LiveSdk.roomSelectHandler!!(LiveRoom.fromPayload(JSONObject(rooms[1] as Map<*, *>)), 1)
        LiveTestHost.idle { fragment.isInRoomMode() }
        assertEquals(listOf("ROOM"), modes)
        LiveTestHost.idle { LiveSdk.rtc().isPlaying("r2") } // room mode unpauses the video: it plays
        LiveSdk.roomCoordinator!!.exitRoom(true)
        assertEquals(listOf("ROOM", "FEED"), modes)
        LiveSDK.setContainerCallback(null)
    }
}
