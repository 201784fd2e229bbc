/*
 * Adapts the feed's rooms-loaded notification into an analytics event and a bridge event, and
 * keeps the event on the fragment.
 */
package com.zb.live.sdk

import feed.FeedAnalytics
import model.LiveRoom

import com.zb.live.sdk.feed.LiveFeedController

class RoomsLoadedCallback(
    private val feed: LiveFeedController,
    private val fragment: LiveContainerFragment
) : (
    List<LiveRoom>,
    Boolean,
    Int
) -> Unit {
    fun onRoomsLoaded(
        rooms: List<LiveRoom>,
        hasMore: Boolean,
        page: Int
    ) {
        FeedAnalytics.track(
            event = "rooms_loaded",
            detail = "count=${rooms.size} page=$page hasMore=$hasMore"
        )
        // The event name and its data are paired so the same value can be both stored and emitted.
        val payload = Pair(
            "live_feed_rooms_loaded",
            mapOf(
                "rooms" to rooms.map { it.toPayload() },
                "hasMore" to hasMore,
                "page" to page,
                "feedNavContext" to feed.getFeedContext().key
            )
        )
        // Stored before emitting, so the fragment always holds the latest loaded event, even if
        // emitting fails.
        fragment.latestRecommendLoadEvent = payload
        // Unlike the appended event, this payload has no totalSize field.
        fragment.bridge.emitEvent(payload.first, payload.second)
    }

    override fun invoke(
        rooms: List<LiveRoom>,
        hasMore: Boolean,
        page: Int
    ) {
        onRoomsLoaded(
            rooms = rooms,
            hasMore = hasMore,
            page = page
        )
    }
}
