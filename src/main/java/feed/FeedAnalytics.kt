package feed

import app.logging.LoggerHolder

/** Feed events and pager slot states, written to the SDK's logger. */
object FeedAnalytics {
    private const val TAG = "FeedAnalytics"

    fun track(event: String, detail: String) = LoggerHolder.info(TAG, "$event $detail")

    fun setKeepCovers(keep: Boolean) = LoggerHolder.info(TAG, "keep_covers=$keep")

    fun logSlotState(position: Int, roomId: String, active: Boolean, reason: String) =
        LoggerHolder.info(TAG, "slot=$position room=$roomId video=$active reason=$reason")
}
