package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred onRemovedFromChatRoom call carrying the reason and room captured at construction; neither is checked
 * or altered before delivery to the listener.
 */
public final class ErrorEventAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ClientListener listener;
    public final int reason;
    public final String roomId;

    public ErrorEventAction(ImSession.ClientListener listener, int reason, String roomId) {
        super(0);
        this.listener = listener;
        this.reason = reason;
        this.roomId = roomId;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        this.listener.onRemovedFromChatRoom(this.reason, this.roomId);
    }
}
