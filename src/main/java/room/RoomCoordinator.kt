package room

import app.lease.LiveSdk
import app.logging.LoggerHolder
import com.zb.live.sdk.feed.LiveFeedController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.LiveRoom
import model.LiveTrace
import org.json.JSONObject
import player.PlayerController

/**
 * Feed and room mode: a tap enters the center room (after the container's secondary presentation
 * when it asks for one), a swipe in the room switches to the new center, exit returns to the feed.
 * Each entry takes a room session from the API and switches the room chat to the session's room.
 */
class RoomCoordinator(private val feed: LiveFeedController, private val player: PlayerController) {
    class ModeSnapshot(val mode: LiveMode, val room: LiveRoom?, val index: Int, val sessionId: String?) {
        fun toEventPayload(): Map<String, Any?> =
            mapOf("mode" to mode.name.lowercase(), "roomId" to room?.roomId, "index" to index, "sessionId" to sessionId)
    }

    private var mode = LiveMode.FEED
    private var room: LiveRoom? = null
    private var session: RoomSession? = null
    private var rtcUid = 0
    /** The room being entered and its feed index, until the API answers or the entry is dropped. */
    private var pending: Pair<LiveRoom, Int>? = null
    private var entryJob: Job? = null

    private var onSecondaryRequested: (() -> Unit)? = null
    private var onModeChanged: ((ModeSnapshot) -> Unit)? = null
    private var onEnterFailed: ((String) -> Unit)? = null
    private var onRoomError: ((LiveRoom, String, Int, Boolean) -> Unit)? = null
    private var onEnterRoom: ((LiveRoom, RoomSession) -> Unit)? = null
    private var onRoomSwitched: ((LiveRoom, RoomSession) -> Unit)? = null
    private var onExitRoom: (() -> Unit)? = null
    private var onResumeFeed: (() -> Unit)? = null

    fun setOnSecondaryRequested(listener: (() -> Unit)?) { onSecondaryRequested = listener }
    fun setOnModeChanged(listener: ((ModeSnapshot) -> Unit)?) { onModeChanged = listener }
    fun setOnEnterFailed(listener: ((String) -> Unit)?) { onEnterFailed = listener }
    fun setOnRoomError(listener: ((LiveRoom, String, Int, Boolean) -> Unit)?) { onRoomError = listener }
    fun setOnEnterRoom(listener: ((LiveRoom, RoomSession) -> Unit)?) { onEnterRoom = listener }
    fun setOnRoomSwitched(listener: ((LiveRoom, RoomSession) -> Unit)?) { onRoomSwitched = listener }
    fun setOnExitRoom(listener: (() -> Unit)?) { onExitRoom = listener }
    fun setOnResumeFeed(listener: (() -> Unit)?) { onResumeFeed = listener }

    fun currentMode(): LiveMode = mode

    /** A tap in the feed: the room is entered once the container's secondary presentation is ready. */
    fun enterRoom(room: LiveRoom, index: Int) {
        if (mode == LiveMode.ROOM || pending != null) return
        pending = room to index
        val secondary = onSecondaryRequested
        if (secondary != null) secondary() else onSecondaryPrepared(true)
    }

    /** The page's live_enterRoom: the room is brought to the center, then entered (or switched to). */
    fun onRoomSelected(room: LiveRoom) {
        val index = feed.rooms().indexOfFirst { it.roomId == room.roomId }
        if (index >= 0) feed.select(index)
        if (mode == LiveMode.FEED) enterRoom(room, index) else if (index < 0) open(room, index, true)
    }

    fun onSecondaryPrepared(accepted: Boolean) {
        val (room, index) = pending ?: return
        if (accepted) open(room, index, false) else pending = null
    }

    /** A new center while in a room switches to it; back on the current room drops a switch under way. */
    fun onCenterRoomChanged(room: LiveRoom, index: Int) {
        if (mode != LiveMode.ROOM) return
        if (room.roomId != this.room?.roomId) open(room, index, true) else abortPendingEntry()
    }

    /** Drops the entry under way; in a room the feed goes back to the room's page and its video. */
    fun abortPendingEntry() {
        entryJob?.cancel()
        entryJob = null
        pending = null
        val current = room ?: return
        val index = feed.rooms().indexOfFirst { it.roomId == current.roomId }
        if (index >= 0) feed.select(index)
        player.play(current.roomId, rtcUid)
    }

    /** The feed found its center room closed: an entry under way fails, the room in use reports the error. */
    fun handleRoomUnavailable() {
        val center = feed.centerRoom() ?: return
        val entering = pending?.first?.roomId == center.roomId
        if (!entering && room?.roomId != center.roomId) return
        entryJob?.cancel()
        entryJob = null
        pending = null
        if (mode == LiveMode.FEED) onEnterFailed?.invoke(ROOM_CLOSED) else onRoomError?.invoke(center, ROOM_CLOSED, 410, entering)
    }

    /** Leaves the room for the feed; [notify] tells the container to show the feed page. */
    fun exitRoom(notify: Boolean) {
        entryJob?.cancel()
        entryJob = null
        pending = null
        val current = room ?: return
        leave(current)
        LiveSdk.switchChatRoom(null)
        mode = LiveMode.FEED
        room = null
        session = null
        onModeChanged?.invoke(snapshot())
        if (notify) onExitRoom?.invoke()
        onResumeFeed?.invoke()
    }

    fun release() {
        entryJob?.cancel()
        entryJob = null
        pending = null
        room?.let {
            leave(it)
            LiveSdk.switchChatRoom(null)
        }
        room = null
        session = null
        mode = LiveMode.FEED
    }

    private fun snapshot() = ModeSnapshot(mode, room ?: feed.centerRoom(), feed.centerIndex(), session?.sessionId)

    /** Takes a room session from the API; a later entry drops this one. */
    private fun open(target: LiveRoom, index: Int, isSwitch: Boolean) {
        entryJob?.cancel()
        pending = target to index
        entryJob = LiveSdk.scope().launch(Dispatchers.IO) {
            val result = runCatching { LiveSdk.api("POST", "/api/rooms/${target.roomId}/enter") }
            withContext(Dispatchers.Main) {
                entryJob = null
                pending = null
                result.onSuccess { entered(target, it, isSwitch) }.onFailure {
                    val code = (it as? LiveSdk.ApiException)?.code ?: 0
                    val message = it.message ?: "enter failed"
                    LiveTrace.roomError(if (isSwitch) "switch" else "enter", target.roomId, code, message)
                    if (isSwitch) onRoomError?.invoke(target, message, code, true) else onEnterFailed?.invoke(message)
                }
            }
        }
    }

    private fun entered(target: LiveRoom, json: JSONObject, isSwitch: Boolean) {
        room?.let { leave(it) }
        val entered = RoomSession(json.getString("sessionId"), json.optInt("viewerCount"), json.toString())
        room = target
        session = entered
        rtcUid = json.optJSONObject("rtc")?.optInt("uid") ?: 0
        LiveSdk.switchChatRoom(json.optString("imRoomId"))
        player.play(target.roomId, rtcUid)
        if (isSwitch) {
            onRoomSwitched?.invoke(target, entered)
            return
        }
        mode = LiveMode.ROOM
        onModeChanged?.invoke(snapshot())
        onEnterRoom?.invoke(target, entered)
    }

    private fun leave(room: LiveRoom) {
        LiveSdk.scope().launch(Dispatchers.IO) {
            runCatching { LiveSdk.api("POST", "/api/rooms/${room.roomId}/leave") }
                .onFailure { LoggerHolder.warn(TAG, "leave ${room.roomId} failed", it) }
        }
    }

    private companion object {
        const val TAG = "RoomCoordinator"
        const val ROOM_CLOSED = "room closed"
    }
}
