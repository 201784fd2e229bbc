/*
 * A view that shows a stored bitmap stretched over its full bounds, or nothing when none is
 * stored. captureSnapshot draws a source view into a new bitmap capped at the shared MAX_PIXELS
 * budget, while setSnapshot and clearSnapshot replace or drop it. Each change calls invalidate so
 * onDraw repaints.
 */
package app.nav;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.logging.LoggerHolder;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class SnapshotCoverView extends View {
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Rect destRect = new Rect();

    public Bitmap snapshot;

    public SnapshotCoverView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final void captureSnapshot(View source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // A source not yet laid out is skipped, and any earlier snapshot is kept.
        if (source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        // Example: a 1080x2400 source has 2,592,000 pixels, so scale is sqrt(2,000,000 /
        // 2,592,000) ≈ 0.878 and the bitmap is 948x2108; sources at or under the budget keep scale
        // 1.
        double scale = Math.min(1.0, Math.sqrt(WindowSnapshotCapture.MAX_PIXELS / ((double) source.getWidth() * source.getHeight())));
        int width = RangesKt.coerceAtLeast((int) (source.getWidth() * scale), 1);
        int height = RangesKt.coerceAtLeast((int) (source.getHeight() * scale), 1);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas lets the source draw at its own size into the smaller bitmap.
            canvas.scale(width / (float) source.getWidth(), height / (float) source.getHeight());
            source.draw(canvas);
            this.snapshot = bitmap;
            invalidate();
        } catch (RuntimeException exception) {
            LoggerHolder.Logger.warn("WindowSnapshotCover", "Snapshot unavailable: " + exception.getMessage(), null);
        } catch (OutOfMemoryError exception2) {
            LoggerHolder.Logger.warn("WindowSnapshotCover", "Snapshot unavailable: low memory", null);
        }
    }

    public final void clearSnapshot() {
        this.snapshot = null;
        invalidate();
    }

    public final boolean getHasSnapshot() {
        return this.snapshot != null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Bitmap bitmap = this.snapshot;
        if (bitmap != null) {
            // The bitmap is stretched to this view's size, whatever its own size is.
            this.destRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, this.destRect, this.paint);
        }
    }

    public final void setSnapshot(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.snapshot = bitmap;
        invalidate();
    }
}
