/*
 * Handles back presses by first asking consume; when it returns false, the event is passed on to
 * the dispatcher's other callbacks.
 */
package app.nav;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BackDispatchCallback extends OnBackPressedCallback {
    public final OnBackPressedDispatcher dispatcher;
    public final Function0<Boolean> consume;

    public BackDispatchCallback(OnBackPressedDispatcher dispatcher, Function0<Boolean> consume) {
        super(true);
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(consume, "consume");
        this.dispatcher = dispatcher;
        this.consume = consume;
    }

    @Override
    public void handleOnBackPressed() {
        // A true result means the event was handled here and nothing else sees it.
        if (consume.invoke()) return;
        // Disabled while re-dispatching so this callback does not receive the event again.
        setEnabled(false);
        // The finally block re-enables this callback even if another handler throws.
        try {
            dispatcher.onBackPressed();
        } finally {
            setEnabled(true);
        }
    }
}
