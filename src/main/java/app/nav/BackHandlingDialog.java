package app.nav;

import android.content.Context;

import m6.l_2;
import m6.m_2;

public final class BackHandlingDialog extends d.y_2 {
    public final BackDispatchCallback backCallback;

    public BackHandlingDialog(Context context, int themeResId, l6.a_2 onSdkBack) {
        super(context, themeResId);
        l_2.f(context, "context");
        l_2.f(onSdkBack, "onSdkBack");
        BackDispatchCallback backDispatchCallback = new BackDispatchCallback(
                getOnBackPressedDispatcher(),
                new OnBackCallback(onSdkBack));
        // The callback starts disabled and is enabled only between onStart and onStop, so
        // onSdkBack runs only while the dialog is started.
        backDispatchCallback.setEnabled(false);
        this.backCallback = backDispatchCallback;
        // Not cancelable, so a back press does not cancel the dialog itself.
        setCancelable(false);
        getOnBackPressedDispatcher().f(backDispatchCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.backCallback.setEnabled(true);
    }

    @Override
    public void onStop() {
        this.backCallback.setEnabled(false);
        super.onStop();
    }

    public static final class OnBackCallback extends m_2 implements l6.a_2 {
        public final l6.a_2 callback;

        public OnBackCallback(l6.a_2 onSdkBack) {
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
