/* STAND-IN for the chat SDK's io.agora.ConnectionListener (the real SDK cannot run here; see StandInService). */
package io.agora;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);

    void onLogout(int errorCode, String info);

    void onTokenExpired();

    void onTokenWillExpire();
}
