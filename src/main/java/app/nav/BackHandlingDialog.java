/*
 * A non-cancelable dialog that sends system back presses to a supplied action, and only while the
 * dialog is started. The callback is added to the dialog's own back dispatcher in a disabled
 * state. onStart enables it and onStop disables it again. OnBackCallback wraps the action, runs it
 * and always reports true.
 */
package app.nav;

import android.content.Context;

import androidx.activity.ComponentDialog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BackHandlingDialog extends ComponentDialog {
    public final BackDispatchCallback backCallback;

    public BackHandlingDialog(Context context, int themeResId, Function0<?> onSdkBack) {
        super(context, themeResId);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onSdkBack, "onSdkBack");
        BackDispatchCallback backDispatchCallback = new BackDispatchCallback(
                getOnBackPressedDispatcher(),
                new OnBackCallback(onSdkBack));
        backDispatchCallback.setEnabled(false);
        this.backCallback = backDispatchCallback;
        // With cancel turned off, back presses do not dismiss the dialog, so the registered
        // callback decides what back does.
        setCancelable(false);
        getOnBackPressedDispatcher().addCallback(backDispatchCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.backCallback.setEnabled(true);
    }

    @Override
    public void onStop() {
        // The callback is disabled before super.onStop, so no back event reaches the action while
        // the dialog is being stopped.
        this.backCallback.setEnabled(false);
        super.onStop();
    }

    public static final class OnBackCallback extends Lambda<Boolean> implements Function0<Boolean> {
        public final Function0<?> callback;

        public OnBackCallback(Function0<?> onSdkBack) {
            super(0);
            this.callback = onSdkBack;
        }

        @Override
        public final Boolean invoke() {
            this.callback.invoke();
            return Boolean.TRUE;
        }
    }
}
