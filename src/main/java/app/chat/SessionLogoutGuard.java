/*
 * Runs a logout in the background and reports a ReplacementLogoutOutcome to each caller's callback
 * on the callback executor. logoutAsync answers from the cached outcome when there is one;
 * otherwise it submits runLogoutCheck, which calls logout, then asks isStillLoggedIn. Success
 * requires code 0 with the session gone. A success is cached in outcome and shuts down the work
 * executor, so tasks already queued and later calls answer from that cache.
 */
package app.chat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SessionLogoutGuard {
    public final ExecutorService executor;
    public final Executor callbackExecutor;
    public final Function0 logout;
    public final Function0 isStillLoggedIn;
    // Only a successful outcome is cached; later calls get it without running logout again.
    public volatile ReplacementLogoutOutcome outcome;

    public SessionLogoutGuard(Function0 logout, Function0 isStillLoggedIn, ExecutorService executor, Executor callbackExecutor) {
        Intrinsics.checkNotNullParameter(logout, "logout");
        Intrinsics.checkNotNullParameter(isStillLoggedIn, "isStillLoggedIn");
        Intrinsics.checkNotNullParameter(executor, "executor");
        Intrinsics.checkNotNullParameter(callbackExecutor, "callbackExecutor");

        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    public final void logoutAsync(final Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");

        ReplacementLogoutOutcome cachedOutcome = outcome;
        if (cachedOutcome != null) {
            callbackExecutor.execute(() -> deliverCachedOutcome(callback, cachedOutcome));
            return;
        }

        Throwable taskSubmission = null;
        try {
            executor.execute(() -> runLogoutCheck(this, callback));
        } catch (Throwable failure) {
            taskSubmission = failure;
        }

        // The task could not be submitted (e.g. the executor is already shut down).
        if (taskSubmission != null) {
            // The field is read again because a concurrent run may have succeeded meanwhile. With
            // no cached success the caller gets a failure with code -1 and still logged in.
            ReplacementLogoutOutcome fallbackOutcome = outcome;
            if (fallbackOutcome == null) {
                fallbackOutcome = new ReplacementLogoutOutcome(false, -1, true);
            }
            ReplacementLogoutOutcome fallback = fallbackOutcome;
            callbackExecutor.execute(() -> deliverFallbackOutcome(callback, fallback));
        }
    }

    public final void cancelNow() {
        // Running tasks are interrupted and queued ones are dropped without calling their
        // callbacks. Later logoutAsync calls are rejected and get the fallback outcome unless a
        // success was cached.
        executor.shutdownNow();
    }

    public static final void runLogoutCheck(SessionLogoutGuard self, Function1 callback) {
        Intrinsics.checkNotNullParameter(self, "$this_runCatching");
        Intrinsics.checkNotNullParameter(callback, "$callback");

        // Checked again inside the task because several tasks may be queued before the first
        // success; those after it reuse the cached outcome instead of logging out again.
        ReplacementLogoutOutcome cachedOutcome = self.outcome;
        if (cachedOutcome != null) {
            self.callbackExecutor.execute(() -> deliverCachedOutcomeAsync(callback, cachedOutcome));
            return;
        }

        Function0 logoutFn = self.logout;
        int logoutCode;
        try {
            logoutCode = ((Number) logoutFn.invoke()).intValue();
        } catch (Throwable failure) {
            // A throwing logout is reported as code -1 rather than escaping the task.
            logoutCode = -1;
        }

        Function0 isStillLoggedInFn = self.isStillLoggedIn;
        boolean isStillLoggedIn;
        try {
            isStillLoggedIn = ((Boolean) isStillLoggedInFn.invoke()).booleanValue();
        } catch (Throwable failure) {
            // A failing check counts as still logged in, so it can never produce a success.
            isStillLoggedIn = true;
        }
        ReplacementLogoutOutcome result = new ReplacementLogoutOutcome(logoutCode == 0 && !isStillLoggedIn, logoutCode, isStillLoggedIn);

        if (result.getSuccess()) {
            // Cached before shutdown, so tasks still queued run after shutdown and find it.
            self.outcome = result;
        }

        self.callbackExecutor.execute(() -> deliverComputedOutcome(callback, result));
        if (result.getSuccess()) {
            self.executor.shutdown();
        }
    }

    /**
     * The four deliver methods differ only in name; each calls the callback with the outcome on
     * the thread callbackExecutor uses.
     */
    public static final void deliverCachedOutcome(Function1 callback, ReplacementLogoutOutcome outcome) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(outcome, "$it");
        callback.invoke(outcome);
    }

    public static final void deliverCachedOutcomeAsync(Function1 callback, ReplacementLogoutOutcome outcome) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(outcome, "$it");
        callback.invoke(outcome);
    }

    public static final void deliverComputedOutcome(Function1 callback, ReplacementLogoutOutcome outcome) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(outcome, "$outcome");
        callback.invoke(outcome);
    }

    public static final void deliverFallbackOutcome(Function1 callback, ReplacementLogoutOutcome outcome) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(outcome, "$outcome");
        callback.invoke(outcome);
    }
}
