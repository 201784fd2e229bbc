package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to ConnectionListener2.onTokenExpired.
public final class TokenExpiredRef extends FunctionReferenceImpl implements Function0<Unit> {
    /**
     * The receiver must be a ConnectionListener2, but the cast runs only on invoke, so a wrong
     * type fails then, not here.
     */
    public TokenExpiredRef(Object receiver) {
        super(0, receiver, ImService.ConnectionListener2.class, "onTokenExpired", "onTokenExpired()V", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        callOnTokenExpired();
        return Unit.INSTANCE;
    }

    public final void callOnTokenExpired() {
        ((ImService.ConnectionListener2) this.receiver).onTokenExpired();
    }
}
