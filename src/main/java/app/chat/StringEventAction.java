package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred onStringEvent call; the captured message is passed as is, null included, since nothing
 * checks it here.
 */
public final class StringEventAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ConnectionListener2 listener;
    public final String message;

    public StringEventAction(ImSession.ConnectionListener2 listener, String str) {
        super(0);
        this.listener = listener;
        this.message = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        this.listener.onStringEvent(this.message);
    }
}
