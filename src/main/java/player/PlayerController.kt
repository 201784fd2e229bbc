package player

import android.view.TextureView
import app.lease.LiveSdk

/** Plays one room at a time through the runtime's RTC facade. */
class PlayerController {
    private val rtc = LiveSdk.rtc()

    /** The view a room's video is drawn into; the feed points it at its pager slot for the room. */
    var surfaceFor: (String) -> TextureView? = { null }

    fun play(roomId: String, uid: Int = 0) = rtc.join(roomId, uid, surfaceFor(roomId))

    fun stop() = rtc.leave()

    fun isStreamReady(roomId: String): Boolean = rtc.hasFirstFrame(roomId)
}
