package model

// SKELETON (feed issue): signatures only.
object LiveTrace {
    fun firstFrame(roomId: String, uid: Int): Unit = TODO()
    fun playbackReady(roomId: String, uid: Int, via: String): Unit = TODO()
    fun streamLost(roomId: String, reason: String): Unit = TODO()
    fun panelBlock(block: Boolean, source: String): Unit = TODO()
    fun roomError(stage: String, roomId: String, code: Int, detail: String): Unit = TODO()
    fun describeWindow(rooms: List<LiveRoom>, centerIndex: Int): String? = TODO()
    fun roomPayload(event: String, index: Int, roomId: String, sessionId: String, rtcRoomId: String, feedWindow: String, detail: String): Unit = TODO()
    fun feedIndex(index: Int, roomId: String): Unit = TODO()
    fun feedEmit(event: String, feedNavContext: String, index: Int, roomId: String, rtcRoomId: String, localUid: String, rtcRoomPlaying: Boolean, roomPlaying: Boolean, detail: String): Unit = TODO()
    fun note(tag: String, detail: String): Unit = TODO()
    fun feedResumeSkipped(reason: String): Unit = TODO()
}
