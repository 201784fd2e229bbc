/*
 * STAND-IN: the chat service's side, in process. The real chat client talks to the vendor's cloud
 * service, which cannot run here; this class keeps that service's state (issued tokens, chat rooms)
 * so that the client stand-in in this package has something real to log in to and join, and so that
 * tests and the API stand-in can play the service's part.
 */
package io.agora.chat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInService {
    static final class IssuedToken {
        final String appKey;
        final String userId;
        volatile long expiresAtMs;

        IssuedToken(String appKey, String userId, long expiresAtMs) {
            this.appKey = appKey;
            this.userId = userId;
            this.expiresAtMs = expiresAtMs;
        }
    }

    static final Map<String, IssuedToken> tokens = new ConcurrentHashMap<>();
    static final Set<String> rooms = ConcurrentHashMap.newKeySet();

    private StandInService() {
    }

    /** Issues a login token for userId under appKey, valid for ttlMs. */
    public static String issueToken(String appKey, String userId, long ttlMs) {
        String token = "im-" + UUID.randomUUID();
        tokens.put(token, new IssuedToken(appKey, userId, System.currentTimeMillis() + ttlMs));
        return token;
    }

    /** Opens a chat room that clients may join. */
    public static void createRoom(String roomId) {
        rooms.add(roomId);
    }
}
