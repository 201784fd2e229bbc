package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import m6.l_2;

/**
 * The generation starts at 0 and only grows.
 */
public final class RoomEventDispatcher {
    public final AtomicLong generation;
    public final Executor executor;

    public RoomEventDispatcher(Executor executor) {
        l_2.f(executor, "executor");
        this.executor = executor;
        this.generation = new AtomicLong();
    }

    public final void advanceGeneration() {
        this.generation.incrementAndGet();
    }

    // Actions queued before the next advanceGeneration() call are dropped when they run.
    public final void dispatch(final Object payload, final l6.l_2 action) {
        l_2.f(action, "action");
        Object value = payload;
        // A null payload is dropped without being queued.
        if (value == null) {
            return;
        }

        // Captured at dispatch, not at run time.
        long currentGeneration = this.generation.get();
        this.executor.execute(() -> deliverIfCurrent(currentGeneration, this, action, value));
    }

    public static final void deliverIfCurrent(long queuedGeneration, RoomEventDispatcher dispatcher, l6.l_2 action, Object payload) {
        l_2.f(dispatcher, "this$0");
        l_2.f(action, "$action");
        // Any advance between queueing and running drops the action.
        if (queuedGeneration == dispatcher.generation.get()) {
            action.invoke(payload);
        }
    }
}
