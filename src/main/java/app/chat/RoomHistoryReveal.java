/*
 * Plans the timed reveal of a room's history. buildRevealSchedule turns a message count into
 * cumulative delays taken from messageDelayFor, and historyCompleteEvent builds the event map for
 * the end of the reveal.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public abstract class RoomHistoryReveal {
    public static final boolean canRevealMore(int currentNodeCount, int placedNodeCount, boolean hasMore, int maxNodeCount, int maxRevealCount) {
        // All three limits must allow it; hasMore with currentNodeCount equal to maxNodeCount
        // returns false.
        return hasMore && currentNodeCount < maxNodeCount && placedNodeCount < maxRevealCount;
    }

    public static final Map historyCompleteEvent(String imChannelId, long generation, int historyChatCount) {
        Intrinsics.checkNotNullParameter(imChannelId, "imChannelId");
        // Negative counts are clamped to 0 under both key spellings. For channel c at generation 2
        // the messageId is history-complete:c:2, one per channel and generation.
        Map event = MapsKt.mapOf(
            TuplesKt.to("customEvent", "history_complete"),
            TuplesKt.to("type", "history_complete"),
            TuplesKt.to("channelId", imChannelId),
            TuplesKt.to("messageId", "history-complete:" + imChannelId + ":" + generation),
            TuplesKt.to("roomGeneration", generation),
            TuplesKt.to("historyChatCount", RangesKt.coerceAtLeast(historyChatCount, 0)),
            TuplesKt.to("history_chat_count", RangesKt.coerceAtLeast(historyChatCount, 0)),
            TuplesKt.to("isHistory", Boolean.TRUE)
        );

        return event;
    }

    public static final RoomHistoryRevealSchedule buildRevealSchedule(int messageCount) {
        int history = RangesKt.coerceAtLeast(messageCount, 0);
        if (history == 0) {
            return new RoomHistoryRevealSchedule(CollectionsKt.emptyList(), 0L);
        }

        // The first message shows at once; each later one follows after its own delay.
        ArrayList messageDelaysMs = new ArrayList(history);
        long cumulativeDelayMs = 0L;
        for (int previousMessageIndex = 0; previousMessageIndex < history; previousMessageIndex++) {
            if (previousMessageIndex > 0) {
                // For 3 messages, index 0 gets 0, index 1 adds 100 for 100, and index 2 adds 500
                // for 600. Completion then adds messageDelayFor(3) for 1100.
                cumulativeDelayMs += messageDelayFor(previousMessageIndex);
            }
            messageDelaysMs.add(Long.valueOf(cumulativeDelayMs));
        }

        return new RoomHistoryRevealSchedule(messageDelaysMs, cumulativeDelayMs + messageDelayFor(history));
    }

    public static final long messageDelayFor(int messageIndex) {
        // Index 1 gets 100 ms and every other index 500 ms, so only the gap before the second
        // message is short.
        return messageIndex != 1 ? 500L : 100L;
    }
}
