package com.zb.live.sdk.feed

import model.LiveRoom
import player.PlayerController

// SKELETON (feed issue): signatures only.
class LiveFeedController(private val pager: LiveFeedPager, private val player: PlayerController, private val autoPlay: Boolean) {
    class FeedContext(val key: String) {
        val value: String? get() = key
    }
    fun setOnCenterRoomChanged(listener: ((LiveRoom, Int) -> Unit)?): Unit = TODO()
    fun setOnIndexChanged(listener: ((LiveRoom, Int) -> Unit)?): Unit = TODO()
    fun setOnRoomClosed(listener: ((LiveRoom, Int) -> Unit)?): Unit = TODO()
    fun setOnRoomTapped(listener: ((LiveRoom, Int) -> Unit)?): Unit = TODO()
    fun setOnCoversVisibleChanged(listener: ((Boolean) -> Unit)?): Unit = TODO()
    fun setOnPagerOffset(listener: ((Int, Float, Int, String) -> Unit)?): Unit = TODO()
    fun setOnPagerDrag(listener: ((Boolean) -> Unit)?): Unit = TODO()
    fun setOnRecommendsLoaded(listener: ((List<LiveRoom>) -> Unit)?): Unit = TODO()
    fun setOnRecommendsAppended(listener: ((List<LiveRoom>) -> Unit)?): Unit = TODO()
    fun setOnRoomsLoaded(listener: ((List<LiveRoom>, Boolean, Int) -> Unit)?): Unit = TODO()
    fun setOnRoomsAppended(listener: ((List<LiveRoom>, Int, Boolean, Int) -> Unit)?): Unit = TODO()
    fun setOnLoadFailed(listener: ((Boolean) -> Unit)?): Unit = TODO()
    fun setOnRefreshing(listener: ((Boolean) -> Unit)?): Unit = TODO()
    fun setOnRoomUnavailable(listener: ((LiveRoom) -> Unit)?): Unit = TODO()
    fun start(): Unit = TODO()
    fun reload(): Unit = TODO()
    fun release(): Unit = TODO()
    fun onFirstFrame(roomId: String): Unit = TODO()
    fun centerRoom(): LiveRoom? = TODO()
    fun centerIndex(): Int = TODO()
    fun rooms(): List<LiveRoom> = TODO()
    fun refreshRoom(room: LiveRoom): Unit = TODO()
    fun navContext(): FeedContext? = TODO()
    fun getFeedContext(): FeedContext = TODO()
    fun resumeCenterPlayback(): Unit = TODO()
    fun setCenterCoverVisible(visible: Boolean): Unit = TODO()
    fun setCoverVisible(value: Boolean): Unit = TODO()
}
