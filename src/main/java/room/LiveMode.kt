package room

/** FEED: swiping the recommended rooms; ROOM: inside one room. */
enum class LiveMode { FEED, ROOM }
