/*
 * Captures a listener and a logout code so the onLogout call can run later, when invoke is called,
 * with the captured code unchanged.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LogoutNotifyAction extends Lambda<Unit> implements Function0<Unit> {
    public final ImSession.ClientListener listener;
    public final int logoutCode;

    public LogoutNotifyAction(ImSession.ClientListener listener, int logoutCode) {
        super(0);
        this.listener = listener;
        this.logoutCode = logoutCode;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    /**
     * The code is delivered as stored, and no range or value is checked here.
     */
    public final void execute() {
        this.listener.onLogout(this.logoutCode);
    }
}
