package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to ConnectionListener2.onTokenWillExpire.
public final class TokenWillExpireRef extends FunctionReferenceImpl implements Function0<Unit> {
    /**
     * The receiver must be a ConnectionListener2; the cast runs only when invoked, so a receiver
     * of the wrong type fails then, not here.
     */
    public TokenWillExpireRef(Object receiver) {
        super(0, receiver, ImService.ConnectionListener2.class, "onTokenWillExpire", "onTokenWillExpire()V", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        callOnTokenWillExpire();
        return Unit.INSTANCE;
    }

    public final void callOnTokenWillExpire() {
        ((ImService.ConnectionListener2) this.receiver).onTokenWillExpire();
    }
}
