package livecore

// SKELETON (feed issue): signatures only.
object PreviewPolicy {
    fun allow(guardRequired: Boolean, isCenter: Boolean, accessPending: Boolean): Boolean = TODO()
}
