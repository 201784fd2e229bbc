/*
 * Captures a window's current look into a bitmap asynchronously and reports it to done at most
 * once, or null when it cannot. capture arms a timeout, then runs SnapshotCaptureTask. On API 26+
 * that task asks the WindowCopier for a copy of the whole window, then WindowCopyCallback,
 * SurfaceCopyCallback and SurfaceDrawCallback copy each visible SurfaceView and draw it behind the
 * window pixels. All steps share one finished flag and one timeout holder. finishCapture sets the
 * flag, removes the timeout and calls done, and the steps check the flag so that a timeout, a
 * cancel or an error ends the chain.
 */
package app.nav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.logging.LoggerHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.RangesKt;

public final class WindowSnapshotCapture {

    /**
     * Bounds how long done waits; when the timeout fires, done gets null.
     */
    private static final long TIMEOUT_MS = 500L;
    /**
     * Pixel budget for snapshot bitmaps, also used by SnapshotCoverView; larger sizes are scaled
     * down keeping the aspect ratio.
     */
    static final int MAX_PIXELS = 2_000_000;
    public final WindowCopier copier;
    /**
     * Runs the timeout and is where its Runnable is removed.
     */
    public final Handler handler;

    public WindowSnapshotCapture(WindowCopier copier, Handler handler) {
        Intrinsics.checkNotNullParameter(copier, "copier");
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.copier = copier;
        this.handler = handler;
    }

    /**
     * Returns a cancel action; invoking it before a result arrives means done is not called for
     * this capture.
     */
    public final Function0<Unit> capture(Window window, Function1<? super Bitmap, Unit> done) {
        Intrinsics.checkNotNullParameter(window, "window");
        Intrinsics.checkNotNullParameter(done, "done");
        View decor = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decor, "getDecorView(...)");
        BooleanRef finished = new BooleanRef();
        final ObjectRef timeout = new ObjectRef();
        WindowSnapshotCapture capture = this;
        // The timeout Runnable is stored before it is posted and before any step is built, since
        // finishCapture reads it to remove it.
        timeout.element = (Runnable) () -> onTimeout(finished, capture, timeout, done);
        handler.postDelayed((Runnable) timeout.element, TIMEOUT_MS);
        Function0<Unit> cancelTimeout = new TimeoutCancelTask(finished, this, timeout);
        // A decor with no size yet finishes at once with null; done then runs before capture
        // returns.
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            finishCapture(finished, this, timeout, done, null);
            return cancelTimeout;
        }
        // runGuarded turns an exception or out-of-memory error in the first step into a null
        // result.
        runGuarded(finished, this, timeout, done, new SnapshotCaptureTask(window, decor, finished, timeout, done));
        return cancelTimeout;
    }

    /**
     * First step of a capture: allocates the snapshot bitmap, gathers SurfaceViews and either
     * draws the decor directly or starts the PixelCopy chain.
     */
    final class SnapshotCaptureTask extends Lambda<Unit> implements Function0<Unit> {
        private final Window window;
        private final View decor;
        private final BooleanRef finished;
        private final ObjectRef timeout;
        private final Function1<? super Bitmap, Unit> done;

        SnapshotCaptureTask(Window window, View decor, BooleanRef finished, ObjectRef timeout,
                            Function1<? super Bitmap, Unit> done) {
            super(0);
            this.window = window;
            this.decor = decor;
            this.finished = finished;
            this.timeout = timeout;
            this.done = done;
        }

        @Override
        public final Unit invoke() {
            Bitmap bitmap = WindowSnapshotCapture.createSnapshotBitmap(WindowSnapshotCapture.this, decor.getWidth(), decor.getHeight());
            List surfaces = new ArrayList();
            collectSurfaces(surfaces, decor);
            // Below API 26 there is no window PixelCopy, so the decor is drawn in software; a
            // window with any collected SurfaceView gets null instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (surfaces.isEmpty()) {
                    Canvas canvas = new Canvas(bitmap);
                    // The scale maps decor pixels onto the possibly smaller bitmap, as in
                    // SnapshotCoverView.
                    canvas.scale(bitmap.getWidth() / (float) decor.getWidth(), bitmap.getHeight() / (float) decor.getHeight());
                    decor.draw(canvas);

                    WindowSnapshotCapture.deliverResult(finished, WindowSnapshotCapture.this, timeout, done, bitmap);
                    return Unit.INSTANCE;
                }
                WindowSnapshotCapture.deliverResult(finished, WindowSnapshotCapture.this, timeout, done, null);
                return Unit.INSTANCE;
            }
            // collectSurfaces lists parents before children and siblings in child order. Reversing
            // that list and drawing with the DST_OVER paint puts each surface in front of those
            // processed after it, so later-listed surfaces stay on top.
            Iterator iterator = CollectionsKt.reversed(surfaces).iterator();
            // The decor's window position, subtracted from each surface's position to get
            // decor-relative coordinates.
            int[] offset = new int[2];
            decor.getLocationInWindow(offset);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(
                    bitmap.getWidth() / (float) decor.getWidth(),
                    bitmap.getHeight() / (float) decor.getHeight()
            );
            // Surface contents are drawn behind the already copied window pixels.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            // The result arrives in WindowCopyCallback, which starts the surface loop; the window
            // pixels must be in place before any surface is composited.
            WindowSnapshotCapture.getCopier(WindowSnapshotCapture.this).copyWindow(
                    window,
                    bitmap,
                    new WindowCopyCallback(finished, iterator, bitmap, WindowSnapshotCapture.this, timeout, done, offset, canvas, paint)
            );
            return Unit.INSTANCE;
        }

        /**
         * Depth-first walk that skips hidden or fully transparent views together with their whole
         * subtree, and keeps only SurfaceViews with a nonzero size.
         */
        public static final void collectSurfaces(List<SurfaceView> list, View view) {
            if (view.isShown() && !(view.getAlpha() <= 0.0f)) {
                if (view instanceof SurfaceView
                        && view.getWidth() > 0
                        && view.getHeight() > 0) {
                    list.add((SurfaceView) view);
                }
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    int childCount = group.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View childAt = group.getChildAt(i);
                        Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(...)");
                        collectSurfaces(list, childAt);
                    }
                }
            }
        }

        public static final void continueCapture(
                BooleanRef finished,
                Iterator<SurfaceView> iterator,
                Bitmap bitmap,
                WindowSnapshotCapture capture,
                ObjectRef timeout,
                Function1<? super Bitmap, Unit> done,
                int[] offset,
                Canvas canvas,
                Paint paint
        ) {
            captureNextSurface(finished, iterator, bitmap, capture, timeout, done, offset, canvas, paint);
        }

        /**
         * Handles one surface per call. It returns if the capture is finished and delivers the
         * bitmap when the iterator is empty. Otherwise it runs NextSurfaceStep under tryCapture,
         * so errors end the capture with null.
         */
        public static final void captureNextSurface(
                BooleanRef finished,
                Iterator<SurfaceView> iterator,
                Bitmap bitmap,
                WindowSnapshotCapture capture,
                ObjectRef timeout,
                Function1<? super Bitmap, Unit> done,
                int[] offset,
                Canvas canvas,
                Paint paint
        ) {
            if (finished.element) {
                return;
            }
            if (!iterator.hasNext()) {
                WindowSnapshotCapture.deliverResult(finished, capture, timeout, done, bitmap);
                return;
            }
            final class NextSurfaceStep extends Lambda<Unit> implements Function0<Unit> {
                NextSurfaceStep() {
                    super(0);
                }

                @Override
                public final Unit invoke() {
                    SurfaceView view = iterator.next();
                    Rect visibleRect = new Rect();
                    // A surface with no visible part is skipped and the next one is tried right
                    // away, in the same call chain.
                    if (!view.getLocalVisibleRect(visibleRect)) {
                        continueCapture(finished, iterator, bitmap, capture, timeout, done, offset, canvas, paint);
                        return Unit.INSTANCE;
                    }
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    // Example: a surface at (0, 300) in a decor at (0, 0) gets destRect (0, 300,
                    // w, 300 + h), in the unscaled decor coordinates the canvas expects.
                    int dx = location[0] - offset[0];
                    int dy = location[1] - offset[1];
                    Rect destRect = new Rect(
                            dx,
                            dy,
                            dx + view.getWidth(),
                            dy + view.getHeight()
                    );
                    // getLocalVisibleRect is relative to the surface, so it is shifted by the same
                    // amount to match destRect.
                    visibleRect.offset(dx, dy);
                    Bitmap surfaceBitmap = WindowSnapshotCapture.createSnapshotBitmap(capture, view.getWidth(), view.getHeight());
                    // The copy result comes back through SurfaceCopyCallback, which draws this
                    // surface and continues with the next one.
                    WindowSnapshotCapture.getCopier(capture).copySurface(view, surfaceBitmap, new SurfaceCopyCallback(finished, canvas, visibleRect, surfaceBitmap, destRect, paint, capture, timeout, done, iterator, bitmap, offset));
                    return Unit.INSTANCE;
                }
            }
            Function0<Unit> step = new NextSurfaceStep();
            WindowSnapshotCapture.tryCapture(finished, capture, timeout, done, step);
        }
    }

    /**
     * Runs from the handler after TIMEOUT_MS; if the capture already finished, finishCapture
     * ignores it, otherwise done gets null and later copy results are dropped.
     */
    public static final void onTimeout(BooleanRef finished, WindowSnapshotCapture capture, ObjectRef timeout, Function1<? super Bitmap, Unit> done) {
        LoggerHolder.Logger.warn("WindowSnapshotCapture", "Snapshot timed out; using opaque cover", null);
        finishCapture(finished, capture, timeout, done, null);
    }

    public static final Bitmap createSnapshotBitmap(WindowSnapshotCapture capture,
                                                    int width,
                                                    int height) {
        return capture.allocateBitmap(width, height);
    }

    /**
     * Keeps the aspect ratio and scales so width times height stays near MAX_PIXELS, with each
     * side at least 1. Example: 4000x3000 gives scale sqrt(2,000,000 / 12,000,000) ≈ 0.408, a
     * 1632x1224 bitmap. A zero side divides by zero, giving infinity, so the scale is 1 and that
     * side becomes 1.
     */
    public final Bitmap allocateBitmap(int width, int height) {
        double scale = Math.min(
                1.0,
                Math.sqrt(MAX_PIXELS / ((double) width * height))
        );
        return Bitmap.createBitmap(
                RangesKt.coerceAtLeast((int) (width * scale), 1),
                RangesKt.coerceAtLeast((int) (height * scale), 1),
                Bitmap.Config.ARGB_8888
        );
    }

    /**
     * Alias of runGuarded used by the per-surface steps.
     */
    public static final void tryCapture(BooleanRef finished,
                                        WindowSnapshotCapture capture,
                                        ObjectRef timeout,
                                        Function1<? super Bitmap, Unit> done,
                                        Function0<Unit> body) {
        runGuarded(finished, capture, timeout, done, body);
    }

    /**
     * Runs a step and turns a RuntimeException or OutOfMemoryError into a null result, logging
     * only the former; the capture then finishes instead of waiting for the timeout.
     */
    public static final void runGuarded(BooleanRef finished,
                                        WindowSnapshotCapture capture,
                                        ObjectRef timeout,
                                        Function1<? super Bitmap, Unit> done,
                                        Function0<Unit> body) {
        try {
            body.invoke();
        } catch (RuntimeException exception) {
            LoggerHolder.Logger.warn("WindowSnapshotCapture", "Snapshot unavailable: " + exception.getMessage(), null);
            finishCapture(finished, capture, timeout, done, null);
        } catch (OutOfMemoryError exception2) {
            finishCapture(finished, capture, timeout, done, null);
        }
    }

    public static final void deliverResult(BooleanRef finished,
                                           WindowSnapshotCapture capture,
                                           ObjectRef timeout,
                                           Function1<? super Bitmap, Unit> done,
                                           Bitmap result) {
        finishCapture(finished, capture, timeout, done, result);
    }

    /**
     * Ends a capture. The flag is set before done runs, so later calls from a timeout, a late copy
     * result or done itself are ignored, and done runs at most once.
     */
    public static final void finishCapture(BooleanRef finished,
                                           WindowSnapshotCapture capture,
                                           ObjectRef timeout,
                                           Function1<? super Bitmap, Unit> done,
                                           Bitmap result) {
        if (finished.element) {
            return;
        }
        finished.element = true;
        Handler handler = capture.handler;
        Runnable timeoutTask = (Runnable) timeout.element;
        if (timeoutTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
        }
        // Removing the timeout keeps it from firing after a result has been delivered.
        handler.removeCallbacks(timeoutTask);
        done.invoke(result);
    }

    public static final WindowCopier getCopier(WindowSnapshotCapture capture) {
        return capture.copier;
    }

    public static final Handler getHandler(WindowSnapshotCapture capture) {
        return capture.handler;
    }

    /**
     * Source of the two asynchronous pixel copies; callers compare the reported code with
     * PixelCopy.SUCCESS.
     */
    public interface WindowCopier {
        void copyWindow(Window window, Bitmap bitmap, Function1<? super Integer, Unit> done);

        void copySurface(SurfaceView surfaceView, Bitmap bitmap, Function1<? super Integer, Unit> done);
    }

    public static final class DefaultWindowCopier implements WindowCopier {
        public static final DefaultWindowCopier INSTANCE = new DefaultWindowCopier();
        /**
         * PixelCopy results are posted to the main thread through this handler.
         */
        public static final Handler handler = new Handler(Looper.getMainLooper());

        public static final void notifyDoneFromSurface(Function1<? super Integer, Unit> done, int result) {
            done.invoke(result);
        }

        public static final void notifyDoneFromWindow(Function1<? super Integer, Unit> done, int result) {
            done.invoke(result);
        }

        @Override
        public void copyWindow(Window window, Bitmap bitmap, Function1<? super Integer, Unit> done) {
            Intrinsics.checkNotNullParameter(window, "window");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(done, "done");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View decorView = window.getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                // The source rect covers the whole decor; PixelCopy scales it into the bitmap,
                // which may be smaller.
                PixelCopy.request(
                        window,
                        new Rect(0, 0, decorView.getWidth(), decorView.getHeight()),
                        bitmap,
                        (i) -> DefaultWindowCopier.notifyDoneFromWindow(done, i),
                        handler
                );
                return;
            }
            // Without window PixelCopy the fixed code 4 is reported. It is not PixelCopy.SUCCESS,
            // so WindowCopyCallback would end the capture with null.
            done.invoke(4);
        }

        @Override
        public void copySurface(SurfaceView view, Bitmap bitmap, Function1<? super Integer, Unit> done) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(done, "done");
            PixelCopy.request(view, bitmap, (i) -> DefaultWindowCopier.notifyDoneFromSurface(done, i), handler);
        }
    }
}
