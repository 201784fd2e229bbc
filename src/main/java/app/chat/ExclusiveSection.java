package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Once closed, runIfActive returns null without running its block, and runExclusive
 * waits for the active runs.
 */
public final class ExclusiveSection {
    public final Function0 beforeHook;
    public final Object lock = new Object();
    public final Function0 closeHook;
    public int activeCount;
    public boolean closed;

    public ExclusiveSection(Function0 beforeHook, Function0 closeHook) {
        this.beforeHook = beforeHook;
        this.closeHook = closeHook;
    }

    public final void close() {
        synchronized (lock) {
            closeOnce();
        }
    }

    /**
     * The caller must hold lock. The flag is set before closeHook runs, so the hook runs at most
     * once even if it throws.
     */
    public final void closeOnce() {
        if (closed) {
            return;
        }
        closed = true;
        if (closeHook != null) {
            closeHook.invoke();
        }
    }

    // Runs the block unless the section was closed; counts itself as active meanwhile.
    public final Object runIfActive(Function0 block) {
        Intrinsics.checkNotNullParameter(block, "block");

        Object blockResult;
        synchronized (lock) {
            blockResult = null;
            if (closed) {
                // A block may also return null, so callers can't tell a closed section from a null
                // result.
                return null;
            }
            activeCount += 1;
        }

        try {
            if (beforeHook != null) {
                beforeHook.invoke();
            }
            synchronized (lock) {
                // runExclusive may have closed the section after this run was counted. The count
                // still holds it back until this run finishes.
                if (!closed) {
                    blockResult = block.invoke();
                }
            }
        } finally {
            synchronized (lock) {
                activeCount -= 1;
                if (activeCount == 0) {
                    lock.notifyAll();
                }
            }
        }
        return blockResult;
    }

    // Closes the section, waits for all active runs to finish, then runs the block.
    public final Object runExclusive(Function0 block) {
        try {
            Intrinsics.checkNotNullParameter(block, "block");
            synchronized (lock) {
                closeOnce();
                // An interrupt while waiting is rethrown unchecked. The block runs after the lock
                // is released.
                while (activeCount != 0) {
                    lock.wait();
                }
            }
            return block.invoke();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
