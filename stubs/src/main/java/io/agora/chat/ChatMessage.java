/*
 * STAND-IN for the chat SDK's message (the real SDK cannot run here; see StandInService). Messages
 * are made by the service stand-in (or a test); the direction is seen from the client's current user.
 */
package io.agora.chat;

import java.util.Map;

public class ChatMessage {
    public enum Direct { SEND, RECEIVE }

    public enum ChatType { Chat, ChatRoom }

    public enum Type { TXT, IMAGE, CUSTOM }

    private final String msgId;
    private final String from;
    private final String to;
    private final ChatType chatType;
    private final MessageBody body;
    private final long msgTime;
    private final Map<String, Object> ext;

    public ChatMessage(String msgId, String from, String to, ChatType chatType, MessageBody body, long msgTime, Map<String, Object> ext) {
        this.msgId = msgId;
        this.from = from;
        this.to = to;
        this.chatType = chatType;
        this.body = body;
        this.msgTime = msgTime;
        this.ext = ext == null ? Map.of() : ext;
    }

    public Direct direct() {
        return from.equals(ChatClient.getInstance().getCurrentUser()) ? Direct.SEND : Direct.RECEIVE;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return body.type;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The room for room messages, otherwise the other party of the one-to-one chat. */
    public String conversationId() {
        return chatType == ChatType.ChatRoom || direct() == Direct.SEND ? to : from;
    }

    public Map<String, Object> ext() {
        return ext;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = ext.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }
}
