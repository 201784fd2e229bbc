package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Bound reference to ClientListener.onTokenExpired.
public final class TokenExpiredRef implements Function0<Unit> {
    public final Object receiver;

    /**
     * The receiver must be a ClientListener, but the cast runs only on invoke, so a wrong
     * type fails then, not here.
     */
    public TokenExpiredRef(Object receiver) {
        this.receiver = receiver;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        callOnTokenExpired();
        return Unit.INSTANCE;
    }

    public final void callOnTokenExpired() {
        ((ImSession.ClientListener) this.receiver).onTokenExpired();
    }
}
