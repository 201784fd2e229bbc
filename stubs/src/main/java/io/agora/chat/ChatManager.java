/*
 * STAND-IN for the chat SDK's message manager (the real SDK cannot run here; see StandInService):
 * message listeners and room history fetched in pages from the service stand-in's rooms.
 */
package io.agora.chat;

import io.agora.MessageListener;
import io.agora.ValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    private final ChatClient client;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager(ChatClient client) {
        this.client = client;
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    // Runs on the callback thread.
    void deliver(ChatMessage message) {
        if (client.connected) {
            listeners.forEach(l -> l.onMessageReceived(List.of(message)));
        }
    }

    /**
     * Pages of a room's history, newest first. The cursor is the id of the oldest message handed
     * out so far (empty: start at the newest); the returned cursor is empty once nothing older is left.
     */
    public void asyncFetchHistoryMessages(String conversationId, Conversation.ConversationType type, int pageSize, String cursor,
                                          FetchMessageOption option, ValueCallBack<CursorResult<ChatMessage>> callback) {
        client.callbacks.execute(() -> {
            StandInService.Room room = StandInService.rooms.get(conversationId);
            int code = client.connectionError();
            if (code == 0 && room == null) {
                code = StandInService.ROOM_NOT_FOUND;
            }
            if (code != 0) {
                callback.onError(code, "fetch history failed");
                return;
            }
            List<ChatMessage> history = new ArrayList<>(room.history);
            int end = history.size();
            for (int i = 0; i < history.size(); i++) {
                if (history.get(i).getMsgId().equals(cursor)) {
                    end = i;
                }
            }
            int start = Math.max(0, end - pageSize);
            List<ChatMessage> page = new ArrayList<>(history.subList(start, end));
            Collections.reverse(page);
            callback.onSuccess(new CursorResult<>(page, start > 0 ? history.get(start).getMsgId() : ""));
        });
    }
}
