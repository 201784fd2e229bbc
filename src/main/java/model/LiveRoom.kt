package model

import org.json.JSONObject

/** A live room of the feed, in the API's room shape (the stand-in API server's rooms); the page gets and hands back the same shape. */
data class LiveRoom(
    val roomId: String,
    val title: String,
    val cover: String,
    val hostName: String,
    val avatar: String,
    val hostUserId: String,
    val hasVideo: Boolean,
    val accessType: String,
) {
    val id: String get() = roomId

    fun toPayload(): Map<String, Any?> = mapOf(
        "roomId" to roomId,
        "title" to title,
        "cover" to cover,
        "hostName" to hostName,
        "avatar" to avatar,
        "hostUserId" to hostUserId,
        "hasVideo" to hasVideo,
        "accessType" to accessType,
    )

    companion object {
        /** A room from the API, or as the page hands it back (the shape toPayload gives). */
        fun fromPayload(json: JSONObject): LiveRoom = LiveRoom(
            json.getString("roomId"),
            json.optString("title"),
            json.optString("cover"),
            json.optString("hostName"),
            json.optString("avatar"),
            json.optString("hostUserId"),
            json.optBoolean("hasVideo"),
            json.optString("accessType", "free"),
        )
    }
}
