package room

import com.zb.live.sdk.feed.LiveFeedController
import model.LiveRoom
import player.PlayerController

// SKELETON (feed issue): signatures only.
class RoomCoordinator(private val feed: LiveFeedController, private val player: PlayerController) {
    class ModeSnapshot(val mode: LiveMode) {
        fun toEventPayload(): Map<String, Any?> = TODO()
    }
    fun currentMode(): LiveMode = TODO()
    fun release(): Unit = TODO()
    fun abortPendingEntry(): Unit = TODO()
    fun exitRoom(notify: Boolean): Unit = TODO()
    fun enterRoom(room: LiveRoom, index: Int): Unit = TODO()
    fun onRoomSelected(room: LiveRoom): Unit = TODO()
    fun onCenterRoomChanged(room: LiveRoom, index: Int): Unit = TODO()
    fun onSecondaryPrepared(accepted: Boolean): Unit = TODO()
    fun handleRoomUnavailable(): Unit = TODO()
    fun setOnSecondaryRequested(listener: (() -> Unit)?): Unit = TODO()
    fun setOnModeChanged(listener: ((ModeSnapshot) -> Unit)?): Unit = TODO()
    fun setOnEnterFailed(listener: ((String) -> Unit)?): Unit = TODO()
    fun setOnRoomError(listener: ((LiveRoom, String, Int, Boolean) -> Unit)?): Unit = TODO()
    fun setOnEnterRoom(listener: ((LiveRoom, RoomSession) -> Unit)?): Unit = TODO()
    fun setOnRoomSwitched(listener: ((LiveRoom, RoomSession) -> Unit)?): Unit = TODO()
    fun setOnExitRoom(listener: (() -> Unit)?): Unit = TODO()
    fun setOnResumeFeed(listener: (() -> Unit)?): Unit = TODO()
}
