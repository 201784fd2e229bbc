package com.zb.live.sdk

/**
 * A room entry the page presents: begun it is pending; submitted it is also current; shown it is
 * done (no longer pending). A new begin replaces any entry; a cancel ends a pending one.
 */
class RoomEntryPresentation {
    class Entry(val entryId: String, val fromRoom: Boolean) {
        fun id(): String = entryId
    }

    private var pending: Entry? = null
    private var current: Entry? = null

    fun begin(entryId: String, fromRoom: Boolean) {
        pending = Entry(entryId, fromRoom)
        current = null
    }

    fun pending(): Entry? = pending
    fun current(): Entry? = current
    fun isPending(entryId: String): Boolean = pending?.entryId == entryId

    /** The entry when it was pending, else null, so a repeat cancel does nothing. */
    fun cancel(entryId: String): Entry? {
        val entry = pending?.takeIf { it.entryId == entryId } ?: return null
        pending = null
        if (current === entry) current = null
        return entry
    }

    fun submit(entryId: String): Boolean {
        val entry = pending?.takeIf { it.entryId == entryId } ?: return false
        current = entry
        return true
    }

    fun markShown(id: String) {
        if (pending?.entryId == id) pending = null
    }
}
