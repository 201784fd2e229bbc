package app.lease;

import kotlin.Unit;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

public abstract class ScopeFactory {
    public static final CoroutineScope createScope(Job job, CoroutineDispatcher dispatcher, Function1<? super Throwable, Unit> reportFailure) {
        // Uncaught failures in the scope are handed to reportFailure.
        final class FailureHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            public FailureHandler(CoroutineContext.Key<?> key) {
                super(key);
            }

            @Override
            public void handleException(CoroutineContext ctx, Throwable exception) {
                // Every exception reaching the handler is forwarded unchanged; the context
                // argument is not used.
                reportFailure.invoke(exception);
            }
        }
        return CoroutineScopeKt.CoroutineScope(job.plus(dispatcher).plus(new FailureHandler(CoroutineExceptionHandler.Key)));
    }

    // Default-argument entry point: bits 0, 1 and 2 of the mask select the default job,
    // dispatcher and failure reporter.
    public static CoroutineScope createScope$default(Job job, CoroutineDispatcher dispatcher, Function1<? super Throwable, Unit> reportFailure, int defaults, Object marker) {
        // Each bit applies independently: a mask of 5 replaces the job and the reporter but keeps
        // the given dispatcher.
        return createScope((defaults & 1) != 0 ? SupervisorKt.SupervisorJob(null) : job,
                (defaults & 2) != 0 ? Dispatchers.getMain().getImmediate() : dispatcher,
                (defaults & 4) != 0 ? LogFailureReporter.instance : reportFailure);
    }

    // The form Kotlin callers use: failures go to the default reporter.
    public static CoroutineScope createScope(Job job, CoroutineDispatcher dispatcher) {
        return createScope$default(job, dispatcher, null, 4, null);
    }
}
