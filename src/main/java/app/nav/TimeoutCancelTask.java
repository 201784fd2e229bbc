/*
 * Returned by WindowSnapshotCapture.capture as the cancel action. It marks the capture finished
 * and removes the pending timeout, so finishCapture no longer calls done.
 */
package app.nav;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class TimeoutCancelTask extends Lambda<Unit> implements Function0<Unit> {
    public final BooleanRef finished;
    public final WindowSnapshotCapture capture;
    public final ObjectRef timeout;

    public TimeoutCancelTask(BooleanRef finished, WindowSnapshotCapture capture, ObjectRef timeout) {
        super(0);
        this.finished = finished;
        this.capture = capture;
        this.timeout = timeout;
    }

    @Override
    public final Unit invoke() {
        // Setting the flag first makes any copy callback that arrives afterwards return without
        // work.
        this.finished.element = true;
        Handler handler = WindowSnapshotCapture.getHandler(this.capture);
        Runnable timeoutTask = (Runnable) this.timeout.element;
        if (timeoutTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
        }
        handler.removeCallbacks(timeoutTask);
        return Unit.INSTANCE;
    }
}
