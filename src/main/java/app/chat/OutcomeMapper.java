/*
 * A function that receives a ReplacementLogoutOutcome and copies its success flag, logout code and
 * still-logged-in flag, in that order, into an ImManager.ReplacementShutdownResult. It then hands
 * that result to the wrapped callback.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Maps a logout outcome to a ReplacementShutdownResult and passes it to the callback. */
public final class OutcomeMapper extends Lambda<Unit> implements Function1<ReplacementLogoutOutcome, Unit> {
    /**
     * This is a raw Function1. It is invoked with a ReplacementShutdownResult, so whatever is
     * passed in must accept that type.
     */
    public final Function1 callback;

    public OutcomeMapper(Function1 callback) {
        super(1);
        this.callback = callback;
    }

    public final void mapOutcome(ReplacementLogoutOutcome outcome) {
        Intrinsics.checkNotNullParameter(outcome, "outcome");
        this.callback.invoke(new ImManager.ReplacementShutdownResult(outcome.getSuccess(), outcome.getLogoutCode(), outcome.getStillLoggedIn()));
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(ReplacementLogoutOutcome outcome) {
        mapOutcome(outcome);
        return Unit.INSTANCE;
    }
}
