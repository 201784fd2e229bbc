package livecore

/**
 * Ticketed rooms: video is shown only in the center slot and only once no mask request is pending
 * (the feed keeps one pending until the API answers that the viewer is entitled). Other rooms pass.
 */
object MaskPolicy {
    fun allow(accessType: String, isCenterSlot: Boolean, maskRequestPending: Boolean): Boolean =
        accessType != "ticket" || (isCenterSlot && !maskRequestPending)
}
