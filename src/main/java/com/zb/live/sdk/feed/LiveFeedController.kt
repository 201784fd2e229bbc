package com.zb.live.sdk.feed

import app.lease.LiveSdk
import app.logging.LoggerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.LiveRoom
import org.json.JSONObject
import player.PlayerController

/**
 * Drives the feed pager: recommended rooms from the API (page 1 on start, reload and pull to
 * refresh, the next page near the end), the center room's access check and playback, and the
 * container's callbacks. [autoPlay]: the center room plays as soon as rooms load; without it,
 * playback waits for resumeCenterPlayback and then follows the center.
 */
class LiveFeedController(private val pager: LiveFeedPager, private val player: PlayerController, autoPlay: Boolean) :
    LiveFeedPager.Listener {
    /** Names one loaded list of rooms; indexes the page gets refer to it. */
    class FeedContext(val key: String)

    private var onCenterRoomChanged: ((LiveRoom, Int) -> Unit)? = null
    private var onIndexChanged: ((LiveRoom, Int) -> Unit)? = null
    private var onRoomClosed: ((LiveRoom, Int) -> Unit)? = null
    private var onRoomTapped: ((LiveRoom, Int) -> Unit)? = null
    private var onCoversVisibleChanged: ((Boolean) -> Unit)? = null
    private var onPagerOffset: ((Int, Float, Int, String) -> Unit)? = null
    private var onPagerDrag: ((Boolean) -> Unit)? = null
    private var onRecommendsLoaded: ((List<LiveRoom>) -> Unit)? = null
    private var onRecommendsAppended: ((List<LiveRoom>) -> Unit)? = null
    private var onRoomsLoaded: ((List<LiveRoom>, Boolean, Int) -> Unit)? = null
    private var onRoomsAppended: ((List<LiveRoom>, Int, Boolean, Int) -> Unit)? = null
    private var onLoadFailed: ((Boolean) -> Unit)? = null
    private var onRefreshing: ((Boolean) -> Unit)? = null
    private var onRoomUnavailable: ((LiveRoom) -> Unit)? = null

    private var rooms: List<LiveRoom> = emptyList()
    private var context = FeedContext("recommend:0")
    private var centerId: String? = null
    private var generation = 0
    private var hasMore = false
    private var nextPage = 1
    private var loadJob: Job? = null
    private var accessJob: Job? = null
    private var accessRequests = 0
    private var playing = autoPlay
    private var coversVisible: Boolean? = null
    /** Rooms whose access check is in flight, and ticketed rooms the API said the viewer may watch. */
    private val accessPending = HashSet<String>()
    private val entitled = HashSet<String>()

    fun setOnCenterRoomChanged(listener: ((LiveRoom, Int) -> Unit)?) { onCenterRoomChanged = listener }
    fun setOnIndexChanged(listener: ((LiveRoom, Int) -> Unit)?) { onIndexChanged = listener }
    fun setOnRoomClosed(listener: ((LiveRoom, Int) -> Unit)?) { onRoomClosed = listener }
    fun setOnRoomTapped(listener: ((LiveRoom, Int) -> Unit)?) { onRoomTapped = listener }
    fun setOnCoversVisibleChanged(listener: ((Boolean) -> Unit)?) { onCoversVisibleChanged = listener }
    fun setOnPagerOffset(listener: ((Int, Float, Int, String) -> Unit)?) { onPagerOffset = listener }
    fun setOnPagerDrag(listener: ((Boolean) -> Unit)?) { onPagerDrag = listener }
    fun setOnRecommendsLoaded(listener: ((List<LiveRoom>) -> Unit)?) { onRecommendsLoaded = listener }
    fun setOnRecommendsAppended(listener: ((List<LiveRoom>) -> Unit)?) { onRecommendsAppended = listener }
    fun setOnRoomsLoaded(listener: ((List<LiveRoom>, Boolean, Int) -> Unit)?) { onRoomsLoaded = listener }
    fun setOnRoomsAppended(listener: ((List<LiveRoom>, Int, Boolean, Int) -> Unit)?) { onRoomsAppended = listener }
    fun setOnLoadFailed(listener: ((Boolean) -> Unit)?) { onLoadFailed = listener }
    fun setOnRefreshing(listener: ((Boolean) -> Unit)?) { onRefreshing = listener }
    fun setOnRoomUnavailable(listener: ((LiveRoom) -> Unit)?) { onRoomUnavailable = listener }

    fun start() {
        pager.listener = this
        pager.centerStreamReady = player::isStreamReady
        // A ticketed room stays masked until the API says the viewer is entitled.
        pager.ticketVideoMaskState = { roomId -> if (roomId in entitled) null else true }
        pager.roomLiveAccessState = { roomId -> if (roomId in accessPending) true else null }
        player.surfaceFor = pager::getTextureForRoom
        load(1)
    }

    fun reload() = load(1)

    fun release() {
        loadJob?.cancel()
        accessJob?.cancel()
        pager.resetLoading()
        pager.listener = null
        player.stop()
    }

    fun onFirstFrame(roomId: String) {
        if (roomId != centerId) return
        pager.refresh()
        syncCovers()
    }

    fun centerRoom(): LiveRoom? = rooms.getOrNull(pager.currentPosition())

    fun centerIndex(): Int = pager.currentPosition()

    fun rooms(): List<LiveRoom> = rooms

    /** Shows [room]'s slot again with its latest fields. */
    fun refreshRoom(room: LiveRoom) {
        val index = rooms.indexOfFirst { it.roomId == room.roomId }
        if (index < 0) return
        rooms = rooms.toMutableList().also { it[index] = room }
        pager.updateRoom(index, room)
    }

    /** Moves the pager to [index] at once; a new center is reported like a swipe. */
    fun select(index: Int) = pager.setCurrentIndex(index, false)

    fun navContext(): FeedContext? = context.takeIf { rooms.isNotEmpty() }

    fun getFeedContext(): FeedContext = context

    fun resumeCenterPlayback() {
        playing = true
        centerRoom()?.let { play(it) }
    }

    fun setCenterCoverVisible(visible: Boolean) {
        pager.keepCoversVisible = visible
        syncCovers()
    }

    /** The page asks for the covers to stay up (true) or to follow the video again. */
    fun setCoverVisible(value: Boolean) = setCenterCoverVisible(value)

    override fun onPageSelected(index: Int, room: LiveRoom) {
        if (room.roomId != centerId) onCenter(index, room)
    }

    override fun onPreload(room: LiveRoom, direction: Int) {
        if (direction > 0 && rooms.indexOf(room) >= rooms.size - PRELOAD_AHEAD) loadMore()
    }

    override fun onTap(room: LiveRoom) {
        onRoomTapped?.invoke(room, centerIndex())
    }

    override fun onProgress(position: Int, offset: Float, height: Int, phase: String) {
        onPagerOffset?.invoke(position, offset, height, phase)
    }

    override fun onDraggingChanged(dragging: Boolean) {
        onPagerDrag?.invoke(dragging)
    }

    override fun onPullRefresh() {
        onRefreshing?.invoke(true)
        load(1, refresh = true)
    }

    private fun onCenter(index: Int, room: LiveRoom) {
        centerId = room.roomId
        checkAccess(room, index)
        syncCovers()
        onIndexChanged?.invoke(room, index)
        onCenterRoomChanged?.invoke(room, index)
        if (playing) play(room)
        if (index >= rooms.size - PRELOAD_AHEAD) loadMore()
    }

    private fun play(room: LiveRoom) {
        if (room.hasVideo) player.play(room.roomId)
    }

    private fun loadMore() {
        if (loadJob == null && hasMore) load(nextPage)
    }

    /** Page 1 replaces the rooms, later pages append; a load still running is dropped. */
    private fun load(page: Int, refresh: Boolean = false) {
        loadJob?.cancel()
        loadJob = LiveSdk.scope().launch(Dispatchers.IO) {
            val result = runCatching { LiveSdk.api("GET", "/api/rooms/recommend?page=$page&size=$PAGE_SIZE") }
            withContext(Dispatchers.Main) {
                loadJob = null
                if (refresh) onRefreshing?.invoke(false)
                result.onSuccess { loaded(page, it) }.onFailure {
                    LoggerHolder.warn(TAG, "recommend page $page failed", it)
                    onLoadFailed?.invoke(page == 1)
                }
            }
        }
    }

    private fun loaded(page: Int, json: JSONObject) {
        val list = json.getJSONArray("rooms")
        val added = (0 until list.length()).map { LiveRoom.fromPayload(list.getJSONObject(it)) }
        hasMore = json.optBoolean("hasMore")
        nextPage = page + 1
        if (page > 1) {
            rooms = rooms + added
            pager.appendRooms(added)
            onRecommendsAppended?.invoke(added)
            onRoomsAppended?.invoke(added, rooms.size, hasMore, page)
            return
        }
        rooms = added
        context = FeedContext("recommend:${++generation}")
        centerId = null
        pager.setRooms(added, 0)
        onRecommendsLoaded?.invoke(added)
        onRoomsLoaded?.invoke(added, hasMore, page)
        added.firstOrNull()?.let { onCenter(0, it) }
    }

    /** Asks the API whether the center room is live and, if ticketed, paid for; a closed room is reported. */
    private fun checkAccess(room: LiveRoom, index: Int) {
        accessJob?.cancel()
        accessPending.clear()
        accessPending += room.roomId
        // The center slot's entitlement spinner shows until this request's answer or failure.
        val requestId = "access:${++accessRequests}"
        pager.setRoomLoading(room.roomId, requestId, true)
        pager.refresh()
        accessJob = LiveSdk.scope().launch(Dispatchers.IO) {
            val result = runCatching { LiveSdk.api("GET", "/api/rooms/${room.roomId}/access") }
            withContext(Dispatchers.Main) {
                accessPending -= room.roomId
                pager.setRoomLoading(room.roomId, requestId, false)
                val access = result.getOrNull()
                if (access?.optBoolean("entitled") == true) entitled += room.roomId else entitled -= room.roomId
                pager.refresh()
                val code = (result.exceptionOrNull() as? LiveSdk.ApiException)?.code
                if (access?.optBoolean("live") == false || code == 404 || code == 410) {
                    onRoomClosed?.invoke(room, index)
                    onRoomUnavailable?.invoke(room)
                }
            }
        }
    }

    /** Reports whether covers hide the center: kept up by request, or its stream not ready yet. */
    private fun syncCovers() {
        val visible = pager.keepCoversVisible || centerId?.let(player::isStreamReady) != true
        if (visible == coversVisible) return
        coversVisible = visible
        onCoversVisibleChanged?.invoke(visible)
    }

    private companion object {
        const val TAG = "LiveFeedController"
        const val PAGE_SIZE = 10
        /** The next page loads when the center comes this close to the end. */
        const val PRELOAD_AHEAD = 2
    }
}
