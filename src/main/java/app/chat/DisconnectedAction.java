/*
 * Holds a listener and an error code so that the onDisconnected call can run later, when invoke is
 * called, with the code captured at construction.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DisconnectedAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ClientListener listener;
    public final int errorCode;

    public DisconnectedAction(ImSession.ClientListener listener, int errorCode) {
        super(0);
        this.listener = listener;
        this.errorCode = errorCode;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    /**
     * The stored code is passed on as given, and nothing here checks it.
     */
    public final void execute() {
        this.listener.onDisconnected(this.errorCode);
    }
}
