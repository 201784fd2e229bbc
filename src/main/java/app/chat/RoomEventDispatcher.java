/*
 * Queues actions on an executor and lets advanceGeneration invalidate everything queued so far.
 * dispatch records the counter value, and deliverIfCurrent runs the action only if the counter
 * still holds that value when the executor reaches it.
 */
package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RoomEventDispatcher {
    public final AtomicLong generation;
    public final Executor executor;

    public RoomEventDispatcher(Executor executor) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.generation = new AtomicLong();
    }

    public final void advanceGeneration() {
        this.generation.incrementAndGet();
    }

    // Actions queued before the next advanceGeneration() call are dropped when they run.
    public final void dispatch(final Object payload, final Function1 action) {
        Intrinsics.checkNotNullParameter(action, "action");
        Object value = payload;
        // A null payload is discarded here, before a generation is read or anything is queued.
        if (value == null) {
            return;
        }

        long currentGeneration = this.generation.get();
        this.executor.execute(() -> deliverIfCurrent(currentGeneration, this, action, value));
    }

    public static final void deliverIfCurrent(long queuedGeneration, RoomEventDispatcher dispatcher, Function1 action, Object payload) {
        Intrinsics.checkNotNullParameter(dispatcher, "this$0");
        Intrinsics.checkNotNullParameter(action, "$action");
        // For example, an action queued at 4 is skipped if the counter has since been advanced to
        // 5.
        if (queuedGeneration == dispatcher.generation.get()) {
            action.invoke(payload);
        }
    }
}
