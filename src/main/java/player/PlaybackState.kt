package player

/** Whether the current room's stream shows; the container listens to switch the page's mode. */
class PlaybackState {
    @Volatile
    private var listener: ((Boolean) -> Unit)? = null

    fun setStreamActive(active: Boolean) {
        listener?.invoke(active)
    }

    fun setListener(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }
}
