package player

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import standin.video.VideoEngine

/**
 * The RTC facade behind LiveSdk.rtc(): one channel (a room's id) at a time over the video engine,
 * whose events reach the listeners on the main thread. Video is drawn into the view given at join,
 * else into the attached container.
 */
class LiveRtc {
    private val main = Handler(Looper.getMainLooper())
    private val engine = VideoEngine(Events())
    private var container: ViewGroup? = null
    private var view: View? = null
    private var channel: String? = null
    private var localUid: Int? = null
    private var renderingRoom: String? = null
    private var feedPaused = false
    private var localPaused = false
    private var onFirstFrame: ((Int) -> Unit)? = null
    private var onPlaybackReady: ((Int, String) -> Unit)? = null
    private var onVideoResynced: ((Int) -> Unit)? = null
    private var onStreamLost: ((String, Int) -> Unit)? = null
    private var onJoinFailed: ((String) -> Unit)? = null

    /** The container video falls back to; null (the container went away) leaves the channel. */
    fun attach(container: ViewGroup?) {
        this.container = container
        if (container == null) leave()
    }

    /** Plays [roomId]'s channel as [uid] (0: any) into [view]; the channel already joined only changes its view. */
    fun join(roomId: String, uid: Int, view: View?) {
        if (roomId != channel) {
            leave()
            channel = roomId
            engine.joinChannel(roomId, uid)
        }
        val target = view ?: container
        if (target !== this.view) {
            this.view = target
            engine.setupRemoteVideo(target)
        }
    }

    fun leave() {
        if (channel == null) return
        engine.leaveChannel()
        channel = null
        localUid = null
        renderingRoom = null
    }

    /** The host app went to the background (true) or came back. */
    fun setLocalStreamPaused(paused: Boolean) {
        localPaused = paused
        engine.muteRemoteVideo(feedPaused || localPaused)
    }

    /** The feed's video is hidden (true) or shown again. */
    fun setFeedVideoPaused(paused: Boolean) {
        feedPaused = paused
        engine.muteRemoteVideo(feedPaused || localPaused)
    }

    fun setOnFirstFrame(listener: ((Int) -> Unit)?) { onFirstFrame = listener }
    fun setOnPlaybackReady(listener: ((Int, String) -> Unit)?) { onPlaybackReady = listener }
    fun setOnVideoResynced(listener: ((Int) -> Unit)?) { onVideoResynced = listener }
    fun setOnStreamLost(listener: ((String, Int) -> Unit)?) { onStreamLost = listener }
    fun setOnJoinFailed(listener: ((String) -> Unit)?) { onJoinFailed = listener }

    fun currentRoomId(): String? = channel

    fun localUid(): String? = localUid?.toString()

    /** Whether [roomId]'s video has shown its first frame and still streams. */
    fun hasFirstFrame(roomId: String): Boolean = renderingRoom == roomId

    fun isPlaying(roomId: String): Boolean = hasFirstFrame(roomId) && !feedPaused && !localPaused

    fun nativeVideoBlur(): Boolean = engine.isBlurSupported()

    /** Binds the video to its view again, after the view moved to another window. */
    fun refreshVideoSurfaces() = engine.setupRemoteVideo(view)

    fun release() {
        leave()
        engine.destroy()
        container = null
        view = null
    }

    private inner class Events : VideoEngine.EventHandler {
        override fun onJoinChannelSuccess(channel: String, uid: Int) = post(channel) { localUid = uid }

        override fun onJoinChannelFailed(channel: String, message: String) = post(channel) {
            onJoinFailed?.invoke(message)
            this@LiveRtc.channel = null
        }

        override fun onFirstRemoteVideoFrame(channel: String, uid: Int) = post(channel) {
            renderingRoom = channel
            onFirstFrame?.invoke(uid)
        }

        override fun onRemoteVideoDecoding(channel: String, uid: Int, reason: String) =
            post(channel) { onPlaybackReady?.invoke(uid, reason) }

        override fun onRemoteVideoResynced(channel: String, uid: Int) = post(channel) { onVideoResynced?.invoke(uid) }

        override fun onRemoteStreamLost(channel: String, uid: Int, reason: String) = post(channel) {
            renderingRoom = null
            onStreamLost?.invoke(reason, uid)
        }
    }

    /** Runs [action] on the main thread if [channel] is still the one joined. */
    private fun post(channel: String, action: () -> Unit) {
        main.post { if (channel == this.channel) action() }
    }
}
