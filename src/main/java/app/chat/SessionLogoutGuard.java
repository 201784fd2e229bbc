package app.chat;

import Y5.k_2;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import m6.l_2;

/**
 * Every outcome reaches the callback through callbackExecutor, never on the calling thread. After
 * a success the executor is shut down, so later calls use the cached or rejected path.
 */
public final class SessionLogoutGuard {
    public static final Companion Companion = new Companion(null);
    public final ExecutorService executor;
    public final Executor callbackExecutor;
    public final l6.a_2 logout;
    public final l6.a_2 isStillLoggedIn;
    // Only a successful outcome is cached; later calls get it without running logout again.
    public volatile ReplacementLogoutOutcome outcome;

    public SessionLogoutGuard(l6.a_2 logout, l6.a_2 isStillLoggedIn, ExecutorService executor, Executor callbackExecutor) {
        l_2.f(logout, "logout");
        l_2.f(isStillLoggedIn, "isStillLoggedIn");
        l_2.f(executor, "executor");
        l_2.f(callbackExecutor, "callbackExecutor");

        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    public final void logoutAsync(final l6.l_2 callback) {
        l_2.f(callback, "callback");

        // Read the volatile field once so the check and the delivered value agree.
        ReplacementLogoutOutcome cachedOutcome = outcome;
        if (cachedOutcome != null) {
            callbackExecutor.execute(() -> deliverCachedOutcome(callback, cachedOutcome));
            return;
        }

        Object taskSubmission;
        try {
            k_2.a_2 companion = k_2.b;
            executor.execute(() -> runLogoutCheck(this, callback));
            taskSubmission = k_2.b(Y5.u_2.a);
        } catch (Throwable failure) {
            k_2.a_2 companion2 = k_2.b;
            taskSubmission = k_2.b(Y5.l_2.a(failure));
        }

        // The task could not be submitted (e.g. the executor is already shut down).
        if (k_2.d(taskSubmission) != null) {
            // A concurrent run may have cached a success and then shut the executor down, causing
            // this rejection. The failure outcome (not successful, code -1, still logged in) is
            // sent only when nothing is cached.
            ReplacementLogoutOutcome fallbackOutcome = outcome;
            if (fallbackOutcome == null) {
                fallbackOutcome = new ReplacementLogoutOutcome(false, -1, true);
            }
            ReplacementLogoutOutcome fallback = fallbackOutcome;
            callbackExecutor.execute(() -> deliverFallbackOutcome(callback, fallback));
        }
    }

    /**
     * Queued checks are discarded and their callbacks never fire. Later calls are rejected and get
     * the fallback.
     */
    public final void cancelNow() {
        executor.shutdownNow();
    }

    public static final void runLogoutCheck(SessionLogoutGuard self, l6.l_2 callback) {
        l_2.f(self, "$this_runCatching");
        l_2.f(callback, "$callback");

        // Tasks queued before the shutdown below still run. This check lets them reuse a success
        // instead of logging out again.
        ReplacementLogoutOutcome cachedOutcome = self.outcome;
        if (cachedOutcome != null) {
            self.callbackExecutor.execute(() -> deliverCachedOutcomeAsync(callback, cachedOutcome));
            return;
        }

        l6.a_2 logoutFn = self.logout;
        Object logoutCodeResult;
        try {
            k_2.a_2 companion3 = k_2.b;
            logoutCodeResult = k_2.b(logoutFn.invoke());
        } catch (Throwable failure) {
            k_2.a_2 companion4 = k_2.b;
            logoutCodeResult = k_2.b(Y5.l_2.a(failure));
        }
        Integer minusOne = -1;
        // The substitute -1 is never 0, so it can never yield success.
        int logoutCode = ((Number)(k_2.f(logoutCodeResult) ? minusOne : logoutCodeResult)).intValue();

        l6.a_2 isStillLoggedInFn = self.isStillLoggedIn;
        Object stillLoggedInResult;
        try {
            stillLoggedInResult = k_2.b(isStillLoggedInFn.invoke());
        } catch (Throwable failure) {
            k_2.a_2 companion6 = k_2.b;
            stillLoggedInResult = k_2.b(Y5.l_2.a(failure));
        }
        Boolean trueValue = true;
        boolean isStillLoggedIn = ((Boolean)(k_2.f(stillLoggedInResult) ? trueValue : stillLoggedInResult)).booleanValue();
        // Success needs code 0 and no remaining login. For example, code 0 while still logged in
        // is a failure: it is not cached, and the next call retries.
        ReplacementLogoutOutcome result = new ReplacementLogoutOutcome(logoutCode == 0 && !isStillLoggedIn, logoutCode, isStillLoggedIn);

        if (result.getSuccess()) {
            // Cached before the callback is posted and before shutdown, so a call rejected after
            // shutdown finds it.
            self.outcome = result;
        }

        self.callbackExecutor.execute(() -> deliverComputedOutcome(callback, result));
        if (result.getSuccess()) {
            self.executor.shutdown();
        }
    }

    public static final void deliverCachedOutcome(l6.l_2 callback, ReplacementLogoutOutcome outcome) {
        l_2.f(callback, "$callback");
        l_2.f(outcome, "$it");
        callback.invoke(outcome);
    }

    public static final void deliverCachedOutcomeAsync(l6.l_2 callback, ReplacementLogoutOutcome outcome) {
        l_2.f(callback, "$callback");
        l_2.f(outcome, "$it");
        callback.invoke(outcome);
    }

    public static final void deliverComputedOutcome(l6.l_2 callback, ReplacementLogoutOutcome outcome) {
        l_2.f(callback, "$callback");
        l_2.f(outcome, "$outcome");
        callback.invoke(outcome);
    }

    public static final void deliverFallbackOutcome(l6.l_2 callback, ReplacementLogoutOutcome outcome) {
        l_2.f(callback, "$callback");
        l_2.f(outcome, "$outcome");
        callback.invoke(outcome);
    }

    public static final class Companion {
        public Companion() {}

        public /* synthetic */ Companion(m6.g_2 defaultConstructorMarker) {
            this();
        }
    }
}
