/*
 * Formats feed, room and playback events as one-line key=value messages at info level under one
 * tag. Only describeWindow returns a value instead of logging.
 */
package model

import app.logging.LoggerHolder

/** Trace lines of the container's feed, room and playback work, written to the SDK's logger. */
object LiveTrace {
    private const val TAG = "LiveTrace"

    private fun log(msg: String) = LoggerHolder.info(TAG, msg)

    fun firstFrame(roomId: String, uid: Int) = log("first_frame room=$roomId uid=$uid")

    fun playbackReady(roomId: String, uid: Int, via: String) = log("playback_ready room=$roomId uid=$uid via=$via")

    fun streamLost(roomId: String, reason: String) = log("stream_lost room=$roomId reason=$reason")

    fun panelBlock(block: Boolean, source: String) = log("panel_block block=$block source=$source")

    fun roomError(stage: String, roomId: String, code: Int, detail: String) =
        log("room_error stage=$stage room=$roomId code=$code $detail")

    /** The rooms beside the center, the center in brackets: "3:r4 [4:r5] 5:r6"; null off the list. */
    fun describeWindow(rooms: List<LiveRoom>, centerIndex: Int): String? {
        // An empty list or an out-of-range center gives null.
        if (centerIndex !in rooms.indices) return null
        // The range is clamped at both ends: with room ids a, b, c and center 0 it is 0..1, giving
        // "[0:a] 1:b".
        return (maxOf(0, centerIndex - 1)..minOf(rooms.lastIndex, centerIndex + 1)).joinToString(" ") {
            if (it == centerIndex) "[$it:${rooms[it].roomId}]" else "$it:${rooms[it].roomId}"
        }
    }

    /**
     * detail is appended without a label after the keyed fields, as in feedEmit and roomError.
     */
    fun roomPayload(event: String, index: Int, roomId: String, sessionId: String, rtcRoomId: String, feedWindow: String, detail: String) =
        log("$event index=$index room=$roomId session=$sessionId rtc=$rtcRoomId window=$feedWindow $detail")

    fun feedIndex(index: Int, roomId: String) = log("feed_index index=$index room=$roomId")

    fun feedEmit(event: String, feedNavContext: String, index: Int, roomId: String, rtcRoomId: String, localUid: String, rtcRoomPlaying: Boolean, roomPlaying: Boolean, detail: String) =
        log("$event ctx=$feedNavContext index=$index room=$roomId rtc=$rtcRoomId uid=$localUid rtcPlaying=$rtcRoomPlaying playing=$roomPlaying $detail")

    /**
     * The given tag becomes the line's first word, in place of a fixed event name.
     */
    fun note(tag: String, detail: String) = log("$tag $detail")

    fun feedResumeSkipped(reason: String) = log("feed_resume_skipped reason=$reason")
}
