package room

/** A viewer's session in an entered room; payloadJson is the API's room-enter answer as text. */
data class RoomSession(val sessionId: String, val viewerCount: Int, val payloadJson: String)
