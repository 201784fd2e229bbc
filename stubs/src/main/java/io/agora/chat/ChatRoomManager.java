/*
 * STAND-IN for the chat SDK's chat room manager (the real SDK cannot run here; see StandInService):
 * joins and leaves the service stand-in's rooms and tells listeners when a room is destroyed or the
 * user is removed from it.
 */
package io.agora.chat;

import io.agora.ChatRoomChangeListener;
import io.agora.ValueCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoomManager {
    private final ChatClient client;
    private final List<ChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();

    ChatRoomManager(ChatClient client) {
        this.client = client;
    }

    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callback) {
        client.callbacks.execute(() -> {
            int code = client.connectionError();
            if (code == 0) {
                code = StandInService.join(roomId, client.currentUser);
            }
            if (code != 0) {
                callback.onError(code, "join chat room failed");
            } else {
                callback.onSuccess(new ChatRoom());
            }
        });
    }

    public void leaveChatRoom(String roomId) {
        String user = client.currentUser;
        if (user != null) {
            StandInService.leave(roomId, user);
        }
    }

    public void addChatRoomChangeListener(ChatRoomChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChatRoomListener(ChatRoomChangeListener listener) {
        listeners.remove(listener);
    }

    // Both run on the callback thread; the stand-in's rooms are named by their ids.
    void destroyed(String roomId) {
        listeners.forEach(l -> l.onChatRoomDestroyed(roomId, roomId));
    }

    void removed(String roomId, String userId) {
        listeners.forEach(l -> l.onRemovedFromChatRoom(StandInService.REMOVED_BY_ADMIN, roomId, roomId, userId));
    }
}
