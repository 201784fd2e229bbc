/*
 * STAND-IN: the chat service's side, in process. The real chat client talks to the vendor's cloud
 * service, which cannot run here; this class keeps that service's state (issued tokens, chat rooms)
 * so that the client stand-in in this package has something real to log in to and join, and so that
 * tests and the API stand-in can play the service's part (post messages, expire tokens, close
 * rooms...). Every push to the client runs on the client stand-in's callback thread.
 */
package io.agora.chat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInService {
    // Error codes the client stand-in reports, and the removal reason it gives.
    static final int NOT_INITIALIZED = 1, UNREACHABLE = 2, NOT_LOGGED_IN = 201, AUTH_FAILED = 202,
            LOGGED_IN_ELSEWHERE = 206, TOKEN_EXPIRED = 401, ROOM_NOT_FOUND = 702, REMOVED_BY_ADMIN = 0;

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

    static final class Room {
        final Set<String> members = ConcurrentHashMap.newKeySet();
        final List<ChatMessage> history = new CopyOnWriteArrayList<>();
    }

    static final Map<String, IssuedToken> tokens = new ConcurrentHashMap<>();
    static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    static final AtomicLong messageSequence = new AtomicLong();
    static final AtomicLong messageClock = new AtomicLong();
    static volatile boolean reachable = true;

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
        rooms.putIfAbsent(roomId, new Room());
    }

    /** Posts a message from fromUserId to the room: kept in its history and pushed to members. */
    public static ChatMessage postRoomMessage(String roomId, String fromUserId, MessageBody body, Map<String, Object> ext) {
        Room room = rooms.get(roomId);
        ChatMessage message = newMessage(fromUserId, roomId, ChatMessage.ChatType.ChatRoom, body, ext);
        room.history.add(message);
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> {
            String user = client.currentUser;
            if (user != null && room.members.contains(user)) {
                client.chatManager().deliver(message);
            }
        });
        return message;
    }

    /** Sends a one-to-one message; only a connected recipient gets it. */
    public static ChatMessage sendPrivateMessage(String fromUserId, String toUserId, MessageBody body, Map<String, Object> ext) {
        ChatMessage message = newMessage(fromUserId, toUserId, ChatMessage.ChatType.Chat, body, ext);
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> {
            if (toUserId.equals(client.currentUser)) {
                client.chatManager().deliver(message);
            }
        });
        return message;
    }

    /** Pushes an earlier message to the client once more, as a message still in flight may arrive late or twice. */
    public static void redeliver(ChatMessage message) {
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> client.chatManager().deliver(message));
    }

    /** Ends the token's life now; a session using it is dropped with onTokenExpired. */
    public static void expireToken(String token) {
        tokens.get(token).expiresAtMs = System.currentTimeMillis();
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> client.tokenExpired(token));
    }

    /** Ends the lives of every token issued to userId, as expireToken does for one. */
    public static void expireTokensOf(String userId) {
        tokens.forEach((token, issued) -> {
            if (issued.userId.equals(userId) && issued.expiresAtMs > System.currentTimeMillis()) {
                expireToken(token);
            }
        });
    }

    public static void destroyRoom(String roomId) {
        Room room = rooms.remove(roomId);
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> {
            String user = client.currentUser;
            if (user != null && room.members.contains(user)) {
                client.chatroomManager().destroyed(roomId);
            }
        });
    }

    public static void removeFromRoom(String roomId, String userId) {
        Room room = rooms.get(roomId);
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> {
            if (room.members.remove(userId) && userId.equals(client.currentUser)) {
                client.chatroomManager().removed(roomId, userId);
            }
        });
    }

    /** The user logged in on another device: the client here is logged out and told so. */
    public static void kick(String userId) {
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> {
            if (userId.equals(client.currentUser)) {
                client.kicked();
            }
        });
    }

    /** Cuts the service off (logins fail, a connected client is disconnected) or brings it back. */
    public static void setReachable(boolean value) {
        reachable = value;
        ChatClient client = ChatClient.getInstance();
        client.callbacks.execute(() -> client.networkChanged(value));
    }

    static int checkToken(String appKey, String userId, String token) {
        IssuedToken issued = token == null ? null : tokens.get(token);
        if (!reachable) {
            return UNREACHABLE;
        }
        if (issued == null || !issued.appKey.equals(appKey) || !issued.userId.equals(userId)) {
            return AUTH_FAILED;
        }
        return issued.expiresAtMs > System.currentTimeMillis() ? 0 : TOKEN_EXPIRED;
    }

    static int join(String roomId, String userId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            return ROOM_NOT_FOUND;
        }
        room.members.add(userId);
        return 0;
    }

    static void leave(String roomId, String userId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            room.members.remove(userId);
        }
    }

    static void leaveAll(String userId) {
        rooms.values().forEach(room -> room.members.remove(userId));
    }

    private static ChatMessage newMessage(String from, String to, ChatMessage.ChatType type, MessageBody body, Map<String, Object> ext) {
        // Times strictly increase, so history keeps the order messages were posted in.
        long time = messageClock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return new ChatMessage("msg-" + messageSequence.incrementAndGet(), from, to, type, body, time, ext);
    }
}
