package app.chat;

import kotlin.jvm.functions.Function0;

// Bound reference to ImSdkClient.logoutBlocking.
public final class LogoutCodeGetter implements Function0<Integer> {
    public final Object receiver;

    public LogoutCodeGetter(Object receiver) {
        this.receiver = receiver;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Integer invoke() {
        // Calls logoutBlocking on the receiver each time and boxes the int; the receiver must be an
        // ImSdkClient.
        return Integer.valueOf(((ImManager.ImSdkClient) this.receiver).logoutBlocking());
    }
}
