package player

// SKELETON (feed issue): signatures only.
class PlayerController {
    fun isStreamReady(roomId: String): Boolean = TODO()
}
