package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to ConnectionListener2.onConnected.
public final class ConnectedCallbackRef extends FunctionReferenceImpl implements Function0<Unit> {
    /**
     * The receiver must be a ConnectionListener2, but the cast runs only on invoke, so a wrong
     * type fails then, not here.
     */
    public ConnectedCallbackRef(Object receiver) {
        super(0, receiver, ImService.ConnectionListener2.class, "onConnected", "onConnected()V", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        callOnConnected();
        return Unit.INSTANCE;
    }

    public final void callOnConnected() {
        ((ImService.ConnectionListener2) this.receiver).onConnected();
    }
}
