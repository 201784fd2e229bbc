/*
 * Carries one RoomState and, when invoked with a listener function, calls that listener with it.
 * The same instance can be applied to several listeners in turn, and each one receives the same
 * state object.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Dispatches one room-state event to a listener. */
public final class ListenerDispatch extends Lambda<Unit> implements Function1<Function1<? super ImManager.RoomState, ? extends Unit>, Unit> {
    public final ImManager.RoomState roomState;

    public ListenerDispatch(ImManager.RoomState roomState) {
        super(1);
        this.roomState = roomState;
    }

    public final void dispatchTo(Function1<? super ImManager.RoomState, ? extends Unit> it) {
        // A null listener fails here with a null-parameter error before anything is delivered.
        Intrinsics.checkNotNullParameter(it, "it");
        it.invoke(this.roomState);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Function1<? super ImManager.RoomState, ? extends Unit> function1) {
        dispatchTo(function1);
        return Unit.INSTANCE;
    }
}
