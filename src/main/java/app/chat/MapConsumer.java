/*
 * Holds one map and, when invoked with a map listener, passes that map to it, so the same snapshot
 * can be handed to several listeners in turn.
 */
package app.chat;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Delivers one map snapshot to a map listener. */
public final class MapConsumer extends Lambda<Unit> implements Function1<Function1<? super Map<String, String>, ? extends Unit>, Unit> {
    public final Map map;

    public MapConsumer(Map map) {
        super(1);
        this.map = map;
    }

    public final void dispatchMap(Function1<? super Map<String, String>, ? extends Unit> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The raw Map is cast to Map<String, String> without checking its entries, so a non-String
        // key or value fails only where the listener reads it.
        it.invoke((Map<String, String>) this.map);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Function1<? super Map<String, String>, ? extends Unit> function1) {
        dispatchMap(function1);
        return Unit.INSTANCE;
    }
}
