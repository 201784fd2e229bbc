package app.chat;

import Y5.o_2;

import Z5.G_2;
import Z5.p_2;

import java.util.ArrayList;
import java.util.Map;

import m6.l_2;

import s6.h_2;

public abstract class RoomHistoryReveal {
    /**
     * Both limits are exclusive: nothing more is revealed once either count reaches its maximum.
     */
    public static final boolean canRevealMore(int currentNodeCount, int placedNodeCount, boolean hasMore, int maxNodeCount, int maxRevealCount) {
        return hasMore && currentNodeCount < maxNodeCount && placedNodeCount < maxRevealCount;
    }

    public static final Map historyCompleteEvent(String imChannelId, long generation, int historyChatCount) {
        l_2.f(imChannelId, "imChannelId");
        Map event = G_2.h(
            o_2.a("customEvent", "history_complete"),
            o_2.a("type", "history_complete"),
            o_2.a("channelId", imChannelId),
            o_2.a("messageId", "history-complete:" + imChannelId + ":" + generation),
            o_2.a("roomGeneration", generation),
            o_2.a("historyChatCount", h_2.c(historyChatCount, 0)),
            o_2.a("history_chat_count", h_2.c(historyChatCount, 0)),
            o_2.a("isHistory", Boolean.TRUE)
        );

        return event;
    }

    /**
     * For 3 messages the offsets are [0, 100, 600] ms and completion is 600 + 500 = 1100 ms. For 1
     * message they are [0] and 100 ms.
     */
    public static final RoomHistoryRevealSchedule buildRevealSchedule(int messageCount) {
        int history = h_2.c(messageCount, 0);
        // An empty schedule completes with no delay.
        if (history == 0) {
            return new RoomHistoryRevealSchedule(p_2.l(), 0L);
        }

        // The first message shows at once; each later one follows after its own delay.
        ArrayList messageDelaysMs = new ArrayList(history);
        long cumulativeDelayMs = 0L;
        for (int previousMessageIndex = 0; previousMessageIndex < history; previousMessageIndex++) {
            if (previousMessageIndex > 0) {
                cumulativeDelayMs += messageDelayFor(previousMessageIndex);
            }
            messageDelaysMs.add(Long.valueOf(cumulativeDelayMs));
        }

        return new RoomHistoryRevealSchedule(messageDelaysMs, cumulativeDelayMs + messageDelayFor(history));
    }

    public static final long messageDelayFor(int messageIndex) {
        // Index 1 gets 100 ms and every other index 500 ms. The loop never asks for index 0.
        return messageIndex != 1 ? 500L : 100L;
    }
}
