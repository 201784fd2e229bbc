package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Bound reference to ClientListener.onTokenWillExpire.
public final class TokenWillExpireRef implements Function0<Unit> {
    public final Object receiver;

    /**
     * The receiver must be a ClientListener; the cast runs only when invoked, so a receiver
     * of the wrong type fails then, not here.
     */
    public TokenWillExpireRef(Object receiver) {
        this.receiver = receiver;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        callOnTokenWillExpire();
        return Unit.INSTANCE;
    }

    public final void callOnTokenWillExpire() {
        ((ImSession.ClientListener) this.receiver).onTokenWillExpire();
    }
}
