package livecore

// SKELETON (feed issue): signatures only.
class AnimationGate {
    fun issue(): Int = TODO()
    fun isCurrent(token: Int, canceled: Boolean): Boolean = TODO()
    fun invalidate(): Unit = TODO()
}
