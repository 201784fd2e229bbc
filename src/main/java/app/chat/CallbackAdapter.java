/*
 * Turns Chat SDK CallBack events into ResultCallback calls: success reports code 0 with a null
 * message, and an error forwards the SDK code and text unchanged.
 */
package app.chat;

import io.agora.CallBack;

/** Adapts a ResultCallback to a Chat SDK CallBack. */
public final class CallbackAdapter implements CallBack {
    public final ImSession.ResultCallback callback;

    public CallbackAdapter(ImSession.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.onResult(0, null);
    }

    @Override
    public void onError(int code, String error) {
        callback.onResult(code, error);
    }

    /**
     * Progress updates are dropped, so the callback sees only the final outcome.
     */
    @Override
    public void onProgress(int progress, String status) {
    }
}
