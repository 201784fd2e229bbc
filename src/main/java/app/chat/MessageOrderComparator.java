/*
 * Orders chat messages by a primary comparator and compares message ids only when that comparator
 * reports a tie, so ties resolve by id order.
 */
package app.chat;

import io.agora.chat.ChatMessage;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Wraps a comparator with a msgId tie-break; a missing msgId counts as an empty one.
 */
public final class MessageOrderComparator implements Comparator<ChatMessage> {
    public final Comparator<ChatMessage> comparator;

    public MessageOrderComparator(Comparator<ChatMessage> comparator) {
        this.comparator = comparator;
    }

    public final int compare(ChatMessage msg1, ChatMessage msg2) {
        int i = this.comparator.compare(msg1, msg2);
        if (i != 0) {
            return i;
        }
        // Example: two messages tied by the primary comparator, with ids "b" and "a", put "a"
        // first. If both ids are missing, they compare equal.
        String msgId = msg1.getMsgId();
        String str = "";
        if (msgId == null) {
            msgId = str;
        }
        String msgId2 = msg2.getMsgId();
        if (msgId2 != null) {
            str = msgId2;
        }
        return ComparisonsKt.compareValues(msgId, str);
    }
}
