package room

// SKELETON (feed issue): signatures only.
data class RoomSession(val sessionId: String, val viewerCount: Int, val payloadJson: String)
