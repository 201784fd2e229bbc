/* STAND-IN for the chat SDK's io.agora.ValueCallBack (the real SDK cannot run here; see StandInService). */
package io.agora;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
