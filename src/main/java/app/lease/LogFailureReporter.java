package app.lease;

import Y5.u_2;

import app.logging.LoggerHolder;

import l6.l_2;

import m6.m_2;

public final class LogFailureReporter extends m_2 implements l_2 {
    public static final LogFailureReporter instance = new LogFailureReporter();

    public LogFailureReporter() {
        super(1);
    }

    public final void report(Throwable error) {
        LoggerHolder.Logger.error("SdkRuntime", "background task failed: " + error.getClass().getSimpleName() + ": " + error.getMessage(), error);
    }

    @Override
    public Object invoke(Object error) {
        // The argument must be a Throwable, or the cast throws. A null message is logged as the
        // text "null".
        report((Throwable) error);
        return u_2.a;
    }
}
