package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to ImManager.logDebug.
public final class LogRelay implements Function1<String, Unit> {
    public final Object receiver;

    public LogRelay(Object receiver) {
        this.receiver = receiver;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String p0) {
        log(p0);
        return Unit.INSTANCE;
    }

    public final void log(String p0) {
        // A null message throws here before reaching the log, because the referenced logDebug takes a
        // non-null String.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((ImManager) this.receiver).logDebug(p0);
    }
}
