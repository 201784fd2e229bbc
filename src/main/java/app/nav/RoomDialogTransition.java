/*
 * Covers a host FrameLayout with a clickable snapshot view while its content is swapped or a
 * WebView is moved, and removes the cover only after the new content has drawn. Each step goes
 * through waitForFrame, which hands a ready callback to frameReady or webReady and also arms a one
 * second timeout, and whichever fires first runs the step's completion. The generation counter is
 * the shared state: changeContent and moveWebView bump it, every completion checks it, and destroy
 * bumps it again so queued completions do nothing. FrameCallbacks supplies the default frame
 * waits, built on draw, frame-commit and WebView visual-state callbacks.
 */
package app.nav;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.logging.LoggerHolder;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class RoomDialogTransition {
    /**
     * Shared instance that WebFrameCallback uses to chain a web visual-state wait into a window
     * frame wait.
     */
    public static final FrameCallbacks frameCallbacks = new FrameCallbacks();
    public final FrameLayout host;
    public final Function2<View, Function0<Unit>, Unit> frameReady;
    public final Function2<WebView, Function0<Unit>, Unit> webReady;
    public final Window window;
    /**
     * Takes a window and a bitmap consumer and returns a cancel function, which is kept in
     * pendingCancel so destroy can stop an unfinished capture.
     */
    public final Function2<Window, Function1<Bitmap, Unit>, Function0<Unit>> captureWindow;
    /**
     * True when the constructor got a view or a window to capture; only then does the cover take
     * the host's background color or snapshot the host on attach.
     */
    public final boolean captureEnabled;
    public final SnapshotCoverView transitionView;
    /**
     * Timeout runnables posted on the host that have not yet run or been removed, so destroy can
     * unpost them.
     */
    public final Set<Runnable> pendingCallbacks;
    public boolean destroyed;
    /**
     * Set by changeContent and cleared only by completeWebTransition; while set, removeWebView
     * leaves the cover in place.
     */
    public boolean contentChanging;
    /**
     * Set by moveWebView; while set, changeContent swaps content without a cover, and
     * removeWebView, completeWebTransition and further moveWebView calls do nothing.
     */
    public boolean webMoving;
    /**
     * True after a non-immediate changeContent; completeWebTransition acts only while this and
     * snapshotReady are both true.
     */
    public boolean deferred;
    // Bumped on every new transition so stale callbacks can tell they are outdated.
    public int generation;
    /**
     * Becomes true once the cover has drawn and the content swap of changeContent has run.
     */
    public boolean snapshotReady;
    public Function0<Unit> pendingCancel;

    /**
     * Builds the cover and attaches it at once, so the host is hidden from construction on. A host
     * background that is not a plain ColorDrawable, or no capture target at all, gives a black
     * cover.
     */
    public RoomDialogTransition(FrameLayout host, Function2<View, Function0<Unit>, Unit> frameReady, Function2<WebView, Function0<Unit>, Unit> webReady, View view, Window window, Function2<Window, Function1<Bitmap, Unit>, Function0<Unit>> captureWindow) {
        int color;
        this.host = host;
        this.frameReady = frameReady;
        this.webReady = webReady;
        this.window = window;
        this.captureWindow = captureWindow;
        this.captureEnabled = view != null || window != null;
        Context context = host.getContext();
        SnapshotCoverView snapshotCoverView = new SnapshotCoverView(context);
        if (captureEnabled) {
            Drawable drawable = host.getBackground();
            ColorDrawable colorDrawable = drawable instanceof ColorDrawable ? (ColorDrawable) drawable : null;
            color = colorDrawable != null ? colorDrawable.getColor() : Color.BLACK;
        } else {
            color = Color.BLACK;
        }
        snapshotCoverView.setBackgroundColor(color);
        if (view != null) {
            snapshotCoverView.captureSnapshot(view);
        }
        // A clickable view consumes touches, so taps do not reach the content underneath during a
        // transition.
        snapshotCoverView.setClickable(true);
        this.transitionView = snapshotCoverView;
        this.pendingCallbacks = new LinkedHashSet<>();
        attachTransitionView();
    }

    /**
     * The host is snapshotted before the cover is added, so the bitmap shows the old content and
     * not the cover itself.
     */
    public final void attachTransitionView() {
        if (this.transitionView.getParent() == null) {
            if (this.captureEnabled && !this.transitionView.getHasSnapshot()) {
                this.transitionView.captureSnapshot(this.host);
            }
            this.host.addView(this.transitionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        this.transitionView.bringToFront();
    }

    public final boolean isCurrentGeneration(int expectedGeneration) {
        boolean current;
        if (!this.destroyed && expectedGeneration == this.generation) {
            current = true;
        } else {
            current = false;
        }
        return current;
    }

    /**
     * Runs {@code complete} once {@code waiter} reports a ready frame, or after a one second timeout,
     * whichever happens first.
     */
    public final void waitForFrame(int expectedGeneration, Function1<Function0<Unit>, Unit> waiter, Function0<Unit> complete) {
        // finished is shared by the timeout and the ready callback so that complete runs at most
        // once, whichever arrives first.
        BooleanRef finished = new BooleanRef();
        ObjectRef<Runnable> timeout = new ObjectRef<>();
        timeout.element = () -> onFrameTimeout(this, expectedGeneration, finished, timeout, complete);
        this.pendingCallbacks.add(timeout.element);
        View view = this.host;
        view.postDelayed(timeout.element, 1000L);
        Function0<Unit> ready = () -> {
            completeWait(finished, this, timeout, expectedGeneration, complete);
            return Unit.INSTANCE;
        };
        // The waiter may call ready synchronously, later, or never; the timeout covers the last
        // case.
        waiter.invoke(ready);
    }

    public static final void onFrameTimeout(RoomDialogTransition transition, int expectedGeneration, BooleanRef finished, ObjectRef<Runnable> timeout, Function0<Unit> complete) {
        if (transition.isCurrentGeneration(expectedGeneration)) {
            LoggerHolder.Logger.warn("RoomDialogTransition", "Frame wait timed out; completing handoff", null);
        }
        RoomDialogTransition.completeWait(finished, transition, timeout, expectedGeneration, complete);
    }

    /**
     * The first caller wins: it removes the pending timeout, then runs complete only if the
     * generation is unchanged. A wait started at generation 4 that finishes after destroy moved it
     * to 5 just removes its timeout.
     */
    public static final void completeWait(BooleanRef finished, RoomDialogTransition transition, ObjectRef<Runnable> timeout, int expectedGeneration, Function0<Unit> complete) {
        if (!finished.element) {
            finished.element = true;
            View view = transition.host;
            view.removeCallbacks(timeout.element);
            transition.pendingCallbacks.remove(timeout.element);
            if (transition.isCurrentGeneration(expectedGeneration)) {
                complete.invoke();
            }
        }
    }

    /**
     * With immediate false, the cover stays up after the swap until completeWebTransition sees the
     * web content drawn.
     */
    public final void changeContent(boolean immediate, Function0<Unit> changeContent) {
        if (this.destroyed) {
            return;
        }
        this.contentChanging = true;
        // During a web move, content is swapped at once without bumping the generation, so the
        // move's own waits stay current.
        if (this.webMoving) {
            changeContent.invoke();
            return;
        }
        this.deferred = !immediate;
        this.snapshotReady = false;
        // A new token makes earlier waits stale: generation 2 becomes 3, and a pending wait tagged
        // 2 will not run its completion.
        int token = this.generation + 1;
        this.generation = token;
        // The cover must be on screen before the host frame is awaited, so the swap happens behind
        // it.
        this.attachTransitionView();
        this.waitForFrame(token, ready -> {
            this.frameReady.invoke(this.host, ready);
            return Unit.INSTANCE;
        }, () -> {
            this.snapshotReady = true;
            changeContent.invoke();
            return Unit.INSTANCE;
        });
    }

    /**
     * Bumping the generation first makes any frame callbacks that still arrive fail
     * isCurrentGeneration.
     */
    public final void destroy() {
        this.destroyed = true;
        ++this.generation;
        Function0<Unit> cancel = this.pendingCancel;
        if (cancel != null) {
            cancel.invoke();
        }
        this.pendingCancel = null;
        // Only the timeouts can be unposted; ready callbacks already handed to waiters may still
        // fire but find the generation stale.
        for (Runnable runnable : this.pendingCallbacks) {
            this.host.removeCallbacks(runnable);
        }
        this.pendingCallbacks.clear();
        this.host.removeView(this.transitionView);
        this.transitionView.clearSnapshot();
    }

    public final boolean isContentChanging() {
        return this.contentChanging;
    }

    public final boolean hasCaptureTarget() {
        return this.captureEnabled;
    }

    public final boolean isWebMoving() {
        return this.webMoving;
    }

    /**
     * Refreshes the cover's snapshot from the window before calling ready; without a window, ready
     * runs at once.
     */
    public final void captureWindowThen(Function0<Unit> ready) {
        if (this.destroyed) {
            return;
        }
        Window window = this.window;
        if (window == null) {
            ready.invoke();
            return;
        }
        // Uses the current generation without bumping it, so a later changeContent, moveWebView or
        // destroy stops ready from running.
        int token = this.generation;
        this.pendingCancel = this.captureWindow.invoke(window, bitmap -> {
            if (this.isCurrentGeneration(token)) {
                // A null bitmap leaves the existing snapshot and still proceeds.
                if (bitmap != null) {
                    this.transitionView.setSnapshot(bitmap);
                }
                ready.invoke();
            }
            return Unit.INSTANCE;
        });
    }

    public final void moveSurface(Function0<Unit> moveSurface) {
        this.waitForFrame(this.generation, ready -> {
            this.frameReady.invoke(this.host, ready);
            return Unit.INSTANCE;
        }, moveSurface);
    }

    /**
     * Two chained waits: first the host frame under the cover, then the moved content, after which
     * dismiss runs. Both share one token, so a newer transition or destroy halts the chain at
     * either stage.
     */
    public final void moveWebView(WebView webView, Function0<Unit> moveSurface, Function0<Unit> dismiss, View view) {
        int token;
        if (this.destroyed) {
            return;
        }
        if (this.webMoving) {
            return;
        }
        this.webMoving = true;
        this.generation = token = this.generation + 1;
        this.attachTransitionView();
        this.waitForFrame(token, ready -> {
            this.frameReady.invoke(this.host, ready);
            return Unit.INSTANCE;
        }, () -> {
            // The surface moves only after the cover has drawn, so the move itself is hidden.
            moveSurface.invoke();
            // Wait on the fallback view when the web view is not visible after the move.
            if (view != null && !webView.isShown()) {
                this.waitForFrame(token, ready -> {
                    this.frameReady.invoke(view, ready);
                    return Unit.INSTANCE;
                }, dismiss);
                return Unit.INSTANCE;
            }
            // Otherwise wait until the web view's content reaches a visual state and then a window
            // frame.
            this.waitForFrame(token, ready -> {
                this.webReady.invoke(webView, ready);
                return Unit.INSTANCE;
            }, dismiss);
            return Unit.INSTANCE;
        });
    }

    /**
     * Removes the cover once the web view has drawn, but only when no content change or web move
     * is under way and the cover is attached.
     */
    public final void removeWebView(WebView webView) {
        if (this.destroyed) {
            return;
        }
        if (this.contentChanging || this.webMoving) {
            return;
        }
        if (this.transitionView.getParent() == null) {
            return;
        }
        this.waitForFrame(this.generation, ready -> {
            this.webReady.invoke(webView, ready);
            return Unit.INSTANCE;
        }, () -> {
            this.host.removeView(this.transitionView);
            this.transitionView.clearSnapshot();
            return Unit.INSTANCE;
        });
    }

    /**
     * Finishes a deferred changeContent: once the swap has run, waits for the web view to draw,
     * then clears the change flags and removes the cover.
     */
    public final void completeWebTransition(WebView webView) {
        if (this.destroyed) {
            return;
        }
        if (this.webMoving) {
            return;
        }
        if (!this.deferred) {
            return;
        }
        if (!this.snapshotReady) {
            return;
        }
        this.waitForFrame(this.generation, ready -> {
            this.webReady.invoke(webView, ready);
            return Unit.INSTANCE;
        }, () -> {
            this.deferred = false;
            this.snapshotReady = false;
            this.contentChanging = false;
            this.host.removeView(this.transitionView);
            this.transitionView.clearSnapshot();
            return Unit.INSTANCE;
        });
    }

    /**
     * Adapter exposing FrameCallbacks.afterWindowFrame as a frameReady function; receiver must be
     * a FrameCallbacks or invoke throws ClassCastException.
     */
    public static final class WindowFrameReference implements Function2<View, Function0<Unit>, Unit> {
        public final Object receiver;

        public WindowFrameReference(Object receiver) {
            this.receiver = receiver;
        }

        @Override
        public Unit invoke(View view, Function0<Unit> callback) {
            ((FrameCallbacks) this.receiver).afterWindowFrame(view, callback);
            return Unit.INSTANCE;
        }
    }

    /**
     * Same adapter for afterWebFrame, for use as a webReady function.
     */
    public static final class WebFrameReference implements Function2<WebView, Function0<Unit>, Unit> {
        public final Object receiver;

        public WebFrameReference(Object receiver) {
            this.receiver = receiver;
        }

        @Override
        public Unit invoke(WebView webView, Function0<Unit> callback) {
            ((FrameCallbacks) this.receiver).afterWebFrame(webView, callback);
            return Unit.INSTANCE;
        }
    }

    public static final class FrameCallbacks {
        public FrameCallbacks() {
        }

        /**
         * A laid-out web view with no pending layout is asked for a visual state callback at once;
         * otherwise the request waits for its next layout, and the listener removes itself so it
         * fires once.
         */
        public final void afterWebFrame(WebView webView, Function0<Unit> callback) {
            if (ViewCompat.isLaidOut(webView) && !webView.isLayoutRequested()) {
                webView.postVisualStateCallback(0L, new WebFrameCallback(webView, callback));
                return;
            }
            webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                    webView.postVisualStateCallback(0L, new WebFrameCallback(webView, callback));
                }
            });
        }

        /**
         * Calls back after the view's next drawn frame: on API 29+ with hardware acceleration
         * through a frame commit callback posted back through the view, otherwise through an
         * OnDrawFrameListener. An unlaid view first waits for one layout pass.
         */
        public final void afterWindowFrame(View view, Function0<Unit> callback) {
            if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && view.isHardwareAccelerated()) {
                    view.getViewTreeObserver().registerFrameCommitCallback(() -> view.post(() -> callback.invoke()));
                } else {
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    viewTreeObserver.addOnDrawListener(new OnDrawFrameListener(view, viewTreeObserver, callback));
                }
                view.invalidate();
                return;
            }
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View changed, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    changed.removeOnLayoutChangeListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && view.isHardwareAccelerated()) {
                        view.getViewTreeObserver().registerFrameCommitCallback(() -> view.post(() -> callback.invoke()));
                    } else {
                        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                        viewTreeObserver.addOnDrawListener(new OnDrawFrameListener(view, viewTreeObserver, callback));
                    }
                    view.invalidate();
                }
            });
        }

        /**
         * After the web content is ready, waits for a window frame on the web view as well, so
         * callback runs only once that frame has been drawn.
         */
        public static final class WebFrameCallback extends WebView.VisualStateCallback {
            public final WebView view;
            public final Function0<Unit> callback;

            public WebFrameCallback(WebView view, Function0<Unit> callback) {
                this.view = view;
                this.callback = callback;
            }

            @Override
            public void onComplete(long requestId) {
                frameCallbacks.afterWindowFrame(this.view, this.callback);
            }
        }

        /**
         * Reacts to the first draw only and then detaches itself.
         */
        public static final class OnDrawFrameListener implements ViewTreeObserver.OnDrawListener {
            public boolean handled;
            public final View view;
            public final ViewTreeObserver observer;
            public final Function0<Unit> callback;

            public OnDrawFrameListener(View view, ViewTreeObserver observer, Function0<Unit> callback) {
                this.view = view;
                this.observer = observer;
                this.callback = callback;
            }

            @Override
            public void onDraw() {
                if (this.handled) {
                    return;
                }
                this.handled = true;
                View view = this.view;
                // The listener cannot be removed from inside onDraw, so detach it on the next loop pass.
                view.post(() -> {
                    // Calling a ViewTreeObserver that is no longer alive throws, so it is checked
                    // first.
                    if (this.observer.isAlive()) {
                        this.observer.removeOnDrawListener(this);
                    }
                    // Two animation frames later the drawn content is on screen.
                    view.postOnAnimation(() -> view.postOnAnimation(() -> this.callback.invoke()));
                });
            }
        }
    }

    /**
     * Default captureWindow: builds a fresh WindowSnapshotCapture on the main looper for each call
     * and returns its cancel function.
     */
    public static final class DefaultWindowCapture extends Lambda<Function0<Unit>> implements Function2<Window, Function1<Bitmap, Unit>, Function0<Unit>> {
        public static final DefaultWindowCapture INSTANCE = new DefaultWindowCapture();

        public DefaultWindowCapture() {
            super(2);
        }

        @Override
        public Function0<Unit> invoke(Window window, Function1<Bitmap, Unit> done) {
            return new WindowSnapshotCapture(WindowSnapshotCapture.DefaultWindowCopier.INSTANCE, new Handler(Looper.getMainLooper())).capture(window, done);
        }
    }
}
