package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred onError call carrying the code and message captured at construction; neither is checked
 * or altered before delivery to the listener.
 */
public final class ErrorEventAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ConnectionListener2 listener;
    public final int errorCode;
    public final String message;

    public ErrorEventAction(ImSession.ConnectionListener2 listener, int errorCode, String str) {
        super(0);
        this.listener = listener;
        this.errorCode = errorCode;
        this.message = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        this.listener.onError(this.errorCode, this.message);
    }
}
