package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to ImSdkClient.isStillLoggedIn.
public final class LoggedInChecker extends FunctionReferenceImpl implements Function0<Boolean> {
    public LoggedInChecker(Object receiver) {
        super(0, receiver, ImManager.ImSdkClient.class, "isStillLoggedIn", "isStillLoggedIn()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        // Calls isStillLoggedIn on the receiver each time and boxes the result; the receiver must
        // be an ImSdkClient.
        return Boolean.valueOf(((ImManager.ImSdkClient) this.receiver).isStillLoggedIn());
    }
}
