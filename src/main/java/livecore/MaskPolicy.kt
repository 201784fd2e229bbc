package livecore

// SKELETON (feed issue): signatures only.
object MaskPolicy {
    fun allow(accessType: String, isCenterSlot: Boolean, maskRequestPending: Boolean): Boolean = TODO()
}
