package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to ImManager.logI.
public final class LogRelay extends FunctionReferenceImpl implements Function1<String, Unit> {
    public LogRelay(Object receiver) {
        super(1, receiver, ImManager.class, "logI", "logI(Ljava/lang/String;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String p0) {
        log(p0);
        return Unit.INSTANCE;
    }

    public final void log(String p0) {
        // A null message throws here before reaching the log, because the referenced logI takes a
        // non-null String.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ImManager.logInfoFor((ImManager) this.receiver, p0);
    }
}
