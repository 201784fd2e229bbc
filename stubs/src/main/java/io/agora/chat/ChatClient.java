/*
 * STAND-IN for the chat SDK's client (io.agora.chat.ChatClient): the real one needs native
 * libraries and the vendor's service. This one keeps the client's state in process, logs in against
 * tokens issued by StandInService, watches the token's expiry and runs every callback and listener
 * on its own callback thread, as the real client does.
 */
package io.agora.chat;

import android.content.Context;

import io.agora.CallBack;
import io.agora.ConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();

    final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "chat-standin-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ChatManager chatManager = new ChatManager(this);
    private final ChatRoomManager chatRoomManager = new ChatRoomManager(this);
    volatile String appKey;
    volatile String currentUser;
    volatile String token;
    volatile boolean connected;

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ChatOptions options) {
        appKey = options.appKey;
    }

    // The stand-in writes no SDK log.
    public void setDebugMode(boolean debugMode) {
    }

    public void loginWithToken(String userId, String token, CallBack callback) {
        callbacks.execute(() -> {
            int code = appKey == null ? StandInService.NOT_INITIALIZED : StandInService.checkToken(appKey, userId, token);
            if (code != 0) {
                callback.onError(code, "login failed");
                return;
            }
            currentUser = userId;
            useToken(token);
            callback.onSuccess();
            fire(ConnectionListener::onConnected);
        });
    }

    /** Swaps the session's token; a session dropped when its token expired connects again. */
    public void renewToken(String token, CallBack callback) {
        callbacks.execute(() -> {
            int code = currentUser == null ? StandInService.NOT_LOGGED_IN : StandInService.checkToken(appKey, currentUser, token);
            if (code != 0) {
                callback.onError(code, "renew token failed");
                return;
            }
            boolean reconnected = !connected;
            useToken(token);
            callback.onSuccess();
            if (reconnected) {
                fire(ConnectionListener::onConnected);
            }
        });
    }

    /** Runs on the callback thread: connects with token and warns at 4/5 of its remaining life. */
    private void useToken(String token) {
        this.token = token;
        connected = true;
        long remainingMs = StandInService.tokens.get(token).expiresAtMs - System.currentTimeMillis();
        callbacks.schedule(() -> {
            if (token.equals(this.token) && connected) {
                fire(ConnectionListener::onTokenWillExpire);
            }
        }, remainingMs * 4 / 5, TimeUnit.MILLISECONDS);
        callbacks.schedule(() -> tokenExpired(token), remainingMs, TimeUnit.MILLISECONDS);
    }

    void tokenExpired(String token) {
        if (token.equals(this.token) && connected) {
            connected = false;
            fire(ConnectionListener::onTokenExpired);
        }
    }

    void networkChanged(boolean reachable) {
        // Back on the network the client reconnects by itself while its token is still good.
        if (currentUser == null || connected == reachable
                || reachable && StandInService.checkToken(appKey, currentUser, token) != 0) {
            return;
        }
        connected = reachable;
        fire(reachable ? ConnectionListener::onConnected : l -> l.onDisconnected(StandInService.UNREACHABLE));
    }

    void kicked() {
        logout(false);
        fire(l -> l.onLogout(StandInService.LOGGED_IN_ELSEWHERE, "logged in on another device"));
    }

    public int logout(boolean unbindToken) {
        String user = currentUser;
        if (user != null) {
            StandInService.leaveAll(user);
        }
        currentUser = null;
        token = null;
        connected = false;
        return 0;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    /** 0 while logged in and connected, else the error code an online call fails with. */
    int connectionError() {
        return currentUser == null ? StandInService.NOT_LOGGED_IN : connected ? 0 : StandInService.UNREACHABLE;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    private void fire(Consumer<ConnectionListener> event) {
        connectionListeners.forEach(event);
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public ChatRoomManager chatroomManager() {
        return chatRoomManager;
    }
}
