/*
 * Applies one SurfaceView copy result to the window snapshot. A failed copy ends the whole capture
 * with null. A successful one composites the surface bitmap into the window bitmap and then moves
 * the shared iterator on to the next surface, so surfaces are processed one at a time.
 */
package app.nav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.PixelCopy;
import android.view.SurfaceView;

import app.logging.LoggerHolder;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class SurfaceDrawCallback extends Lambda<Unit> implements Function0<Unit> {
    public final int result;
    public final Canvas canvas;
    public final Rect visibleRect;
    public final Bitmap surfaceBitmap;
    public final Rect destRect;
    public final Paint paint;
    public final BooleanRef finished;
    public final WindowSnapshotCapture capture;
    public final ObjectRef timeout;
    public final Function1<? super Bitmap, Unit> done;
    public final Iterator<SurfaceView> iterator;
    public final Bitmap bitmap;
    public final int[] offset;

    public SurfaceDrawCallback(int result, Canvas canvas, Rect visibleRect, Bitmap surfaceBitmap, Rect destRect,
                               Paint paint, BooleanRef finished, WindowSnapshotCapture capture, ObjectRef timeout, Function1<? super Bitmap, Unit> done,
                               Iterator<SurfaceView> iterator, Bitmap bitmap, int[] offset) {
        super(0);
        this.result = result;
        this.canvas = canvas;
        this.visibleRect = visibleRect;
        this.surfaceBitmap = surfaceBitmap;
        this.destRect = destRect;
        this.paint = paint;
        this.finished = finished;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.iterator = iterator;
        this.bitmap = bitmap;
        this.offset = offset;
    }

    @Override
    public final Unit invoke() {
        // One failed surface drops the whole snapshot rather than delivering a bitmap with a
        // missing area.
        if (this.result != PixelCopy.SUCCESS) {
            LoggerHolder.Logger.warn(
                    "WindowSnapshotCapture",
                    "Surface copy failed (" + this.result + "); using opaque cover",
                    null
            );
            WindowSnapshotCapture.deliverResult(
                    this.finished,
                    this.capture,
                    this.timeout,
                    this.done,
                    null
            );
            return Unit.INSTANCE;
        }
        // Saving and restoring around the clip keeps it from limiting later surfaces drawn on the
        // same shared canvas.
        int save = this.canvas.save();
        // visibleRect is in decor coordinates, matching destRect, so only the on-screen part of
        // the surface is drawn; the canvas scale maps both into the smaller bitmap.
        this.canvas.clipRect(this.visibleRect);
        // A null source rect draws the whole surface bitmap, stretched to destRect even if
        // allocateBitmap shrank it.
        this.canvas.drawBitmap(this.surfaceBitmap, null, this.destRect, this.paint);
        this.canvas.restoreToCount(save);
        // Continuing from here starts the next surface copy only after this one is drawn.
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
        return Unit.INSTANCE;
    }
}
