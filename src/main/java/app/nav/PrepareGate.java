/*
 * Runs a prepare step that reports a boolean through a callback, then calls open on true or reject
 * on false. The two flags are shared between runPrepared and that callback.
 */
package app.nav;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;

public abstract class PrepareGate {
    public static boolean runPrepared(
            Function1<Function1<Boolean, Unit>, Unit> prepare,
            Function0<Unit> open,
            Function0<Unit> reject
    ) {
        Intrinsics.checkNotNullParameter(prepare, "prepare");
        Intrinsics.checkNotNullParameter(open, "open");
        Intrinsics.checkNotNullParameter(reject, "reject");
        // rejected feeds the return value; settled is set before open or reject runs, so a report
        // made from inside them is dropped.
        final BooleanRef rejected = new BooleanRef();
        final BooleanRef settled = new BooleanRef();

        // Only the first result counts; later calls are ignored.
        final class ResultCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
            ResultCallback() {
                super(1);
            }

            public final void onResult(boolean result) {
                BooleanRef booleanRef = settled;
                if (booleanRef.element) {
                    return;
                }
                booleanRef.element = true;
                if (result) {
                    open.invoke();
                } else {
                    rejected.element = true;
                    reject.invoke();
                }
            }

            @Override
            public Unit invoke(Boolean result) {
                onResult(result);
                return Unit.INSTANCE;
            }
        }

        prepare.invoke(new ResultCallback());
        // Only reports made before prepare.invoke returns affect this value: if prepare reports
        // false later, this has already returned true.
        return !rejected.element;
    }
}
