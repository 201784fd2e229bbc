/*
 * Adapts the feed's rooms-appended notification: each call logs an analytics event, then emits one
 * bridge event to the web side.
 */
package com.zb.live.sdk

import feed.FeedAnalytics
import model.LiveRoom

import com.zb.live.sdk.feed.LiveFeedController

class RoomsAppendedCallback(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment
) : (
    List<LiveRoom>,
    Int,
    Boolean,
    Int
) -> Unit {
    fun appendRooms(
        rooms: List<LiveRoom>,
        total: Int,
        more: Boolean,
        currentPage: Int
    ) {
        // Read once so the analytics detail and the bridge payload report the same context key.
        val context = feed.getFeedContext().key
        // For example, 5 rooms on page 2 with total 40 yields "ctx=<key> count=5 total=40 page=2".
        FeedAnalytics.track(
            event = "rooms_appended",
            detail = "ctx=$context count=${rooms.size} total=$total page=$currentPage"
        )
        // Each room is converted with toPayload, and the page is sent with totalSize and hasMore
        // so the web side can decide whether to request more.
        fragment.bridge.emitEvent(
            event = "live_feed_rooms_appended",
            data = mapOf(
                "rooms" to rooms.map(LiveRoom::toPayload),
                "totalSize" to total,
                "hasMore" to more,
                "page" to currentPage,
                "feedNavContext" to context
            )
        )
    }

    override fun invoke(
        rooms: List<LiveRoom>,
        total: Int,
        more: Boolean,
        currentPage: Int
    ) {
        appendRooms(
            rooms = rooms,
            total = total,
            more = more,
            currentPage = currentPage
        )
    }
}
