/*
 * A stateless function that runs whatever zero-argument action it is given. Because it holds no
 * state, the single shared INSTANCE can serve every caller.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Runs one pending action. */
public final class RunAction extends Lambda<Unit> implements Function1<Function0<? extends Unit>, Unit> {
    public static final RunAction INSTANCE = new RunAction();

    public RunAction() {
        super(1);
    }

    public final void runAction(Function0<? extends Unit> it) {
        // A null action fails here before anything runs. An exception thrown by the action
        // propagates to the caller.
        Intrinsics.checkNotNullParameter(it, "it");
        it.invoke();
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Function0<? extends Unit> function0) {
        runAction(function0);
        return Unit.INSTANCE;
    }
}
