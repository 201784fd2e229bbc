package app.chat;

import io.agora.chat.ChatMessage;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders messages by msgTime alone; messages with the same msgTime compare as equal.
 */
public final class MessageTimeComparator implements Comparator<ChatMessage> {
    /**
     * Equal times return 0, so a sort needing a stable total order must add its own tie-break.
     */
    public final int compare(ChatMessage a, ChatMessage b) {
        return ComparisonsKt.compareValues(Long.valueOf(a.getMsgTime()), Long.valueOf(b.getMsgTime()));
    }
}
