package player

import android.view.ViewGroup

// SKELETON (feed issue): the RTC facade behind LiveSdk.rtc(); signatures only.
class LiveRtc {
    fun attach(container: ViewGroup?) {}
    fun setLocalStreamPaused(paused: Boolean): Unit = TODO()
    fun setFeedVideoPaused(paused: Boolean): Unit = TODO()
    fun setOnFirstFrame(listener: ((Int) -> Unit)?): Unit = TODO()
    fun setOnPlaybackReady(listener: ((Int, String) -> Unit)?): Unit = TODO()
    fun setOnVideoResynced(listener: ((Int) -> Unit)?): Unit = TODO()
    fun setOnStreamLost(listener: ((String, Int) -> Unit)?): Unit = TODO()
    fun setOnJoinFailed(listener: ((String) -> Unit)?): Unit = TODO()
    fun currentRoomId(): String? = TODO()
    fun localUid(): String? = TODO()
    fun isPlaying(roomId: String): Boolean = TODO()
    fun nativeVideoBlur(): Boolean = TODO()
    fun refreshVideoSurfaces(): Unit = TODO()
    fun release() {}
}
