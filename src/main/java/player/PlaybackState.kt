package player

// SKELETON (feed issue): signatures only.
class PlaybackState {
    fun setStreamActive(active: Boolean): Unit = TODO()
    fun setListener(listener: ((Boolean) -> Unit)?): Unit = TODO()
}
