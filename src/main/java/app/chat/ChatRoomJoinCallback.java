/*
 * Reports the outcome of a chat room join to a ResultCallback: success becomes code 0 with a null
 * message, and an error passes the SDK code and text through unchanged.
 */
package app.chat;

import io.agora.ValueCallBack;
import io.agora.chat.ChatRoom;

/** Adapts a ResultCallback to the Chat SDK room-join callback. */
public final class ChatRoomJoinCallback implements ValueCallBack<ChatRoom> {
    public final ImSession.ResultCallback callback;

    public ChatRoomJoinCallback(ImSession.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ChatRoom value) {
        onRoomJoined(value);
    }

    /**
     * The joined ChatRoom is not passed on, so callers learn only that the join succeeded.
     */
    public void onRoomJoined(ChatRoom value) {
        callback.onResult(0, null);
    }

    @Override
    public void onError(int code, String error) {
        callback.onResult(code, error);
    }
}
