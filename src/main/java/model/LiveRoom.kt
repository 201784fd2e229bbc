package model

import org.json.JSONObject

// SKELETON (feed issue): signatures only.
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
    fun toPayload(): Map<String, Any?> = TODO()

    companion object {
        /** A room as the page hands it back (the shape toPayload gives). */
        fun fromPayload(json: JSONObject): LiveRoom = TODO()
    }
}
