/* STAND-IN for the chat SDK's conversation types (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class Conversation {
    public enum ConversationType { ChatRoom }

    /** UP pages from the newest message backwards. */
    public enum SearchDirection { UP }
}
