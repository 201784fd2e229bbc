package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred onChatRoomDestroyed call; the captured room id is passed as is, null included, since nothing
 * checks it here.
 */
public final class StringEventAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ClientListener listener;
    public final String roomId;

    public StringEventAction(ImSession.ClientListener listener, String roomId) {
        super(0);
        this.listener = listener;
        this.roomId = roomId;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        this.listener.onChatRoomDestroyed(this.roomId);
    }
}
