package app.chat;

import kotlin.jvm.functions.Function0;

// Bound reference to ImSdkClient.hasLoggedInSession.
public final class LoggedInChecker implements Function0<Boolean> {
    public final Object receiver;

    public LoggedInChecker(Object receiver) {
        this.receiver = receiver;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        // Calls hasLoggedInSession on the receiver each time and boxes the result; the receiver must
        // be an ImSdkClient.
        return Boolean.valueOf(((ImManager.ImSdkClient) this.receiver).hasLoggedInSession());
    }
}
