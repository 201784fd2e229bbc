package feed

// SKELETON (feed issue): signatures only.
object FeedAnalytics {
    fun track(event: String, detail: String): Unit = TODO()
    fun setKeepCovers(keep: Boolean): Unit = TODO()
    fun logSlotState(position: Int, roomId: String, active: Boolean, reason: String): Unit = TODO()
}
