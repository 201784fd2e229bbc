/*
 * Builds coroutine scopes whose context combines the given job, the given dispatcher and an
 * exception handler that forwards uncaught failures to a reporter function. The two-argument form
 * supplies LogFailureReporter, so failures are logged by default.
 */
package app.lease;

import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;

public abstract class ScopeFactory {
    public static final CoroutineScope createScope(Job job, CoroutineDispatcher dispatcher, Function1<? super Throwable, Unit> reportFailure) {
        // Uncaught failures in the scope are handed to reportFailure.
        final class FailureHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            public FailureHandler(CoroutineContext.Key<?> key) {
                super(key);
            }

            @Override
            public void handleException(CoroutineContext ctx, Throwable exception) {
                reportFailure.invoke(exception);
            }
        }
        // The handler is registered under CoroutineExceptionHandler.Key so that coroutines in this
        // scope find it; because the passed job becomes the scope's job, cancelling that job
        // cancels the scope.
        return CoroutineScopeKt.CoroutineScope(job.plus(dispatcher).plus(new FailureHandler(CoroutineExceptionHandler.Key)));
    }

    // The form Kotlin callers use: failures go to the default reporter.
    public static CoroutineScope createScope(Job job, CoroutineDispatcher dispatcher) {
        return createScope(job, dispatcher, LogFailureReporter.instance);
    }
}
