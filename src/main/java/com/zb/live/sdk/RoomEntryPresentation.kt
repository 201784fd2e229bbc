package com.zb.live.sdk

// SKELETON (web issue): signatures only.
class RoomEntryPresentation {
    class Entry(val entryId: String, val fromRoom: Boolean) {
        fun id(): String = entryId
    }
    fun begin(entryId: String, fromRoom: Boolean): Unit = TODO()
    fun pending(): Entry? = TODO()
    fun current(): Entry? = TODO()
    fun isPending(entryId: String): Boolean = TODO()
    fun cancel(entryId: String): Entry? = TODO()
    fun submit(entryId: String): Boolean = TODO()
    fun markShown(id: String): Unit = TODO()
}
