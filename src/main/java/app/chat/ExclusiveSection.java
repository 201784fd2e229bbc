package app.chat;

import m6.l_2;

/**
 * Once closed (initialized), runIfActive returns null without running its block, and runExclusive
 * waits for the active runs.
 */
public final class ExclusiveSection {
    public final l6.a_2 beforeHook;
    public final Object lock = new Object();
    public final l6.a_2 initHook;
    public int activeCount;
    public boolean initialized;

    public ExclusiveSection(l6.a_2 beforeHook, l6.a_2 initHook) {
        this.beforeHook = beforeHook;
        this.initHook = initHook;
    }

    /**
     * Mask bit 1 drops beforeHook and bit 2 drops initHook.
     */
    public /* synthetic */ ExclusiveSection(l6.a_2 beforeHook, l6.a_2 initHook, int mask, m6.g_2 defaultConstructorMarker) {
        this((mask & 1) != 0 ? null : beforeHook, (mask & 2) != 0 ? null : initHook);
    }

    public final void initialize() {
        synchronized (lock) {
            initializeOnce();
            Y5.u_2 unit = Y5.u_2.a;
        }
    }

    /**
     * The caller must hold lock. The flag is set before initHook runs, so the hook runs at most
     * once even if it throws.
     */
    public final void initializeOnce() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (initHook != null) {
            initHook.invoke();
        }
    }

    // Runs the block unless the section was closed; counts itself as active meanwhile.
    public final Object runIfActive(l6.a_2 block) {
        l_2.f(block, "block");

        Object blockResult;
        synchronized (lock) {
            blockResult = null;
            if (initialized) {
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
                if (!initialized) {
                    blockResult = block.invoke();
                }
            }
        } finally {
            synchronized (lock) {
                activeCount -= 1;
                if (activeCount == 0) {
                    lock.notifyAll();
                }
                Y5.u_2 unit = Y5.u_2.a;
            }
        }
        return blockResult;
    }

    // Closes the section, waits for all active runs to finish, then runs the block.
    public final Object runExclusive(l6.a_2 block) {
        try {
            l_2.f(block, "block");
            synchronized (lock) {
                initializeOnce();
                // An interrupt while waiting is rethrown unchecked. The block runs after the lock
                // is released.
                while (activeCount != 0) {
                    lock.wait();
                }
                Y5.u_2 unit = Y5.u_2.a;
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
