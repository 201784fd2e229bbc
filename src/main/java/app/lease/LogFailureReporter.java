/*
 * Kotlin one-argument function that logs a failed background task under the SdkRuntime tag, with
 * the exception's class name, message and stack trace; ScopeFactory uses the shared instance as
 * its default reporter.
 */
package app.lease;

import app.logging.LoggerHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LogFailureReporter extends Lambda<Unit> implements Function1<Object, Unit> {
    public static final LogFailureReporter instance = new LogFailureReporter();

    public LogFailureReporter() {
        super(1);
    }

    public final void report(Throwable error) {
        LoggerHolder.Logger.error("SdkRuntime", "background task failed: " + error.getClass().getSimpleName() + ": " + error.getMessage(), error);
    }

    @Override
    public Unit invoke(Object error) {
        // An argument that is not a Throwable fails here with ClassCastException.
        report((Throwable) error);
        return Unit.INSTANCE;
    }
}
