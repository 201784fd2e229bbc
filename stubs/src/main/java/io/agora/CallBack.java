/* STAND-IN for the chat SDK's io.agora.CallBack (the real SDK cannot run here; see StandInService). */
package io.agora;

public interface CallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
