/*
 * Receives the PixelCopy result for one SurfaceView and hands the drawing step to a
 * SurfaceDrawCallback. It carries the whole capture state: the shared finished flag and timeout,
 * the window bitmap with its scaled canvas and DST_OVER paint, the surface iterator and the window
 * offset. It also holds the per-surface bitmap, visible rect and target rect.
 */
package app.nav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class SurfaceCopyCallback extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final BooleanRef finished;
    public final Canvas canvas;
    public final Rect visibleRect;
    public final Bitmap surfaceBitmap;
    public final Rect destRect;
    public final Paint paint;
    public final WindowSnapshotCapture capture;
    /**
     * Holds the pending timeout Runnable, read when the capture finishes.
     */
    public final ObjectRef timeout;
    public final Function1<? super Bitmap, Unit> done;
    /**
     * Shared with the other steps; each surface is taken from it once, so this one iterator
     * carries progress between callbacks.
     */
    public final Iterator<SurfaceView> iterator;
    public final Bitmap bitmap;
    public final int[] offset;

    public SurfaceCopyCallback(BooleanRef finished, Canvas canvas, Rect visibleRect, Bitmap surfaceBitmap, Rect destRect,
                               Paint paint, WindowSnapshotCapture capture, ObjectRef timeout, Function1<? super Bitmap, Unit> done,
                               Iterator<SurfaceView> iterator, Bitmap bitmap, int[] offset) {
        super(1);
        this.finished = finished;
        this.canvas = canvas;
        this.visibleRect = visibleRect;
        this.surfaceBitmap = surfaceBitmap;
        this.destRect = destRect;
        this.paint = paint;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.iterator = iterator;
        this.bitmap = bitmap;
        this.offset = offset;
    }

    @Override
    public Unit invoke(Integer obj) {
        onResult(obj.intValue());
        return Unit.INSTANCE;
    }

    public final void onResult(int result) {
        BooleanRef finished = this.finished;
        // A capture already finished by timeout, cancellation or an earlier error ignores late
        // copy results, so nothing is drawn into a bitmap that may already have been delivered.
        if (!finished.element) {
            WindowSnapshotCapture capture = this.capture;
            ObjectRef timeout = this.timeout;
            Function1<? super Bitmap, Unit> done = this.done;
            // Going through tryCapture means an exception while drawing ends the capture with null
            // instead of escaping into the copy callback's handler.
            WindowSnapshotCapture.tryCapture(
                    finished,
                    capture,
                    timeout,
                    done,
                    new SurfaceDrawCallback(
                            result,
                            this.canvas,
                            this.visibleRect,
                            this.surfaceBitmap,
                            this.destRect,
                            this.paint,
                            finished,
                            capture,
                            timeout,
                            done,
                            this.iterator,
                            this.bitmap,
                            this.offset
                    )
            );
        }
    }
}
