package app.lease;

import c6.j_2;

import l6.l_2;

import w6.K_2;
import w6.L_2;
import w6.N_2;
import w6.O_2;
import w6.T0_2;
import w6.c0_2;
import w6.y0_2;

public abstract class ScopeFactory {
    public static final N_2 createScope(y0_2 job, K_2 dispatcher, l_2 reportFailure) {
        // Uncaught failures in the scope are handed to reportFailure.
        final class FailureHandler extends c6.a_2 implements L_2 {
            public FailureHandler(L_2.a_2 key) {
                super(key);
            }

            @Override
            public void V(j_2 ctx, Throwable exception) {
                // Every exception reaching the handler is forwarded unchanged; the context
                // argument is not used.
                reportFailure.invoke(exception);
            }
        }
        return O_2.a(job.P(dispatcher).P(new FailureHandler(L_2.j0)));
    }

    // Default-argument entry point: bits 0, 1 and 2 of the mask select the default job,
    // dispatcher and failure reporter.
    public static N_2 createScope$default(y0_2 job, K_2 dispatcher, l_2 reportFailure, int defaults, Object marker) {
        // Each bit applies independently: a mask of 5 replaces the job and the reporter but keeps
        // the given dispatcher.
        return createScope((defaults & 1) != 0 ? T0_2.b(null, 1, null) : job,
                (defaults & 2) != 0 ? c0_2.c().n0() : dispatcher,
                (defaults & 4) != 0 ? LogFailureReporter.instance : reportFailure);
    }
}
