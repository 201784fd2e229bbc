package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to ImSdkClient.logoutCode.
public final class LogoutCodeGetter extends FunctionReferenceImpl implements Function0<Integer> {
    public LogoutCodeGetter(Object receiver) {
        super(0, receiver, ImManager.ImSdkClient.class, "logoutCode", "logoutCode()I", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Integer invoke() {
        // Calls logoutCode on the receiver each time and boxes the int; the receiver must be an
        // ImSdkClient.
        return Integer.valueOf(((ImManager.ImSdkClient) this.receiver).logoutCode());
    }
}
