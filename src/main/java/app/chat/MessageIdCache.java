/*
 * Keys join the room id and the message id with a bar, so the same message id counts separately in
 * different rooms.
 */
package app.chat;

import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Bounded, thread-safe de-duplication of message ids per room; the oldest entries are evicted
 * once the capacity is exceeded.
 */
public final class MessageIdCache {
    public final int capacity;
    public final LinkedHashSet<String> messageIds;

    public MessageIdCache(int capacity) {
        this.capacity = capacity;
        this.messageIds = new LinkedHashSet<>();
    }

    public final synchronized boolean isNewMessage(String roomId, String messageId) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        // Blank ids cannot be tracked, so they always count as new and are never stored.
        if (StringsKt.isBlank(messageId)) {
            return true;
        }
        String key = roomId + "|" + messageId;
        // add returns false for a key already present, which marks a duplicate. A duplicate does
        // not move to the newest position.
        if (!this.messageIds.add(key)) {
            return false;
        }
        // LinkedHashSet keeps insertion order, so the first element is the oldest. With capacity 2
        // and keys a and b, adding c removes a. A capacity below 1 is treated as 1.
        while (this.messageIds.size() > RangesKt.coerceAtLeast(this.capacity, 1)) {
            Iterator<String> it = this.messageIds.iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            it.next();
            it.remove();
        }
        return true;
    }
}
