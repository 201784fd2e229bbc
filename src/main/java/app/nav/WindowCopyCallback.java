/*
 * Receives the PixelCopy result for the whole window. On success it starts compositing the
 * collected SurfaceViews into the same bitmap; on failure it ends the capture with null. It
 * carries the state that later surface steps share: finished flag, timeout, done callback,
 * iterator, offset, scaled canvas and DST_OVER paint.
 */
package app.nav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.PixelCopy;
import android.view.SurfaceView;

import app.logging.LoggerHolder;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class WindowCopyCallback extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final BooleanRef finished;
    public final Iterator<SurfaceView> iterator;
    public final Bitmap bitmap;
    public final WindowSnapshotCapture capture;
    public final ObjectRef timeout;
    public final Function1<? super Bitmap, Unit> done;
    public final int[] offset;
    public final Canvas canvas;
    public final Paint paint;

    public WindowCopyCallback(BooleanRef finished, Iterator<SurfaceView> iterator, Bitmap bitmap,
                              WindowSnapshotCapture capture, ObjectRef timeout, Function1<? super Bitmap, Unit> done, int[] offset, Canvas canvas, Paint paint) {
        super(1);
        this.finished = finished;
        this.iterator = iterator;
        this.bitmap = bitmap;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.offset = offset;
        this.canvas = canvas;
        this.paint = paint;
    }

    @Override
    public Unit invoke(Integer obj) {
        onResult(obj.intValue());
        return Unit.INSTANCE;
    }

    public final void onResult(int result) {
        // Results that arrive after the capture has finished are dropped.
        if (!this.finished.element) {
            // The window copy is the base layer; without it the snapshot is abandoned rather than
            // built from surfaces alone.
            if (result != PixelCopy.SUCCESS) {
                LoggerHolder.Logger.warn(
                        "WindowSnapshotCapture",
                        "Window copy failed (" + result + "); using opaque cover",
                        null
                );
                WindowSnapshotCapture.deliverResult(this.finished, this.capture, this.timeout, this.done, null);
            } else {
                // The bitmap now holds the window pixels, so surfaces can be drawn behind them;
                // with no surfaces this delivers the bitmap at once.
                WindowSnapshotCapture.SnapshotCaptureTask.continueCapture(
                        this.finished,
                        this.iterator,
                        this.bitmap,
                        this.capture,
                        this.timeout,
                        this.done,
                        this.offset,
                        this.canvas,
                        this.paint
                );
            }
        }
    }
}
