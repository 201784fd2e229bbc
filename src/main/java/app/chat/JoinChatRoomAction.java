/*
 * Asks the Chat SDK to join a room and routes the asynchronous result to the ResultCallback
 * through ChatRoomJoinCallback. If the join call throws before returning, the exception is logged
 * and reported as -1 with its message instead.
 */
package app.chat;

import io.agora.chat.ChatClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JoinChatRoomAction extends Lambda<Unit> implements Function0<Unit> {
    public final String roomId;
    public final ImManager manager;
    public final ImSession.ResultCallback callback;

    public JoinChatRoomAction(String roomId, ImManager manager, ImSession.ResultCallback callback) {
        super(0);
        this.roomId = roomId;
        this.manager = manager;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        try {
            ChatClient.getInstance().chatroomManager().joinChatRoom(this.roomId, new ChatRoomJoinCallback(this.callback));
        } catch (Throwable t) {
            this.manager.logError("joinChatRoom throw", t);
            this.callback.onResult(-1, t.getMessage());
        }
    }
}
