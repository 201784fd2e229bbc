package app.chat;

import Y5.j_2;
import Y5.k_2;
import Y5.o_2;

import Z5.G_2;
import Z5.M_2;
import Z5.p_2;
import Z5.x_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.agora.ChatRoomChangeListener;
import io.agora.ConnectionListener;
import io.agora.MessageListener;
import io.agora.ValueCallBack;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatManager;
import io.agora.chat.ChatMessage;
import io.agora.chat.Conversation;
import io.agora.chat.CursorResult;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.FetchMessageOption;
import io.agora.chat.ImageMessageBody;
import io.agora.chat.MessageBody;
import io.agora.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import l6.l_2;

import org.json.JSONArray;
import org.json.JSONObject;

import s6.h_2;

import u6.s_2;

import v6.v_2;
import v6.w_2;
import v6.y_2;

/**
 * Bridges the chat client to the app's sinks. Room messages are delivered only for the currently
 * joined room and generation.
 */
public final class ImManager {
    public static final class Companion {
        public Companion(m6.g_2 marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * This is an immutable value result of a replacement logout, with equality covering all three
     * fields.
     */
    public static final class ReplacementShutdownResult {
        public final boolean success;
        public final int logoutCode;
        public final boolean stillLoggedIn;

        public ReplacementShutdownResult(boolean success, int logoutCode, boolean stillLoggedIn) {
            this.success = success;
            this.logoutCode = logoutCode;
            this.stillLoggedIn = stillLoggedIn;
        }

        public final int getLogoutCode() {
            return this.logoutCode;
        }

        public final boolean isStillLoggedIn() {
            return this.stillLoggedIn;
        }

        public final boolean isSuccess() {
            return this.success;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ReplacementShutdownResult)) {
                return false;
            }
            ReplacementShutdownResult result = (ReplacementShutdownResult) other;
            if (this.success != result.success) {
                return false;
            }
            if (this.logoutCode != result.logoutCode) {
                return false;
            }
            return this.stillLoggedIn == result.stillLoggedIn;
        }

        @Override
        public int hashCode() {
            return (((Boolean.hashCode(this.success) * 31) + Integer.hashCode(this.logoutCode)) * 31) + Boolean.hashCode(this.stillLoggedIn);
        }

        @Override
        public String toString() {
            return "ReplacementShutdownResult(success=" + this.success + ", logoutCode=" + this.logoutCode + ", stillLoggedIn=" + this.stillLoggedIn + ")";
        }
    }

    /**
     * This is an immutable value view of a session snapshot. account and room must be non-null,
     * and equality covers all fields.
     */
    public static final class RoomState {
        public final String account;
        public final String room;
        public final String userId;
        public final String desiredRoomId;
        public final String joinedRoomId;
        public final Integer errorCode;
        public final String errorKind;
        public final boolean recoverable;

        public RoomState(String account, String room, String userId, String desiredRoomId, String joinedRoomId, Integer errorCode, String errorKind, boolean recoverable) {
            m6.l_2.f(account, "account");
            m6.l_2.f(room, "room");
            this.account = account;
            this.room = room;
            this.userId = userId;
            this.desiredRoomId = desiredRoomId;
            this.joinedRoomId = joinedRoomId;
            this.errorCode = errorCode;
            this.errorKind = errorKind;
            this.recoverable = recoverable;
        }

        public final String getAccount() {
            return this.account;
        }

        public final String getDesiredRoomId() {
            return this.desiredRoomId;
        }

        public final Integer getErrorCode() {
            return this.errorCode;
        }

        public final String getErrorKind() {
            return this.errorKind;
        }

        public final String getJoinedRoomId() {
            return this.joinedRoomId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RoomState)) {
                return false;
            }
            RoomState state = (RoomState) other;
            if (!m6.l_2.a(this.account, state.account)) {
                return false;
            }
            if (!m6.l_2.a(this.room, state.room)) {
                return false;
            }
            if (!m6.l_2.a(this.userId, state.userId)) {
                return false;
            }
            if (!m6.l_2.a(this.desiredRoomId, state.desiredRoomId)) {
                return false;
            }
            if (!m6.l_2.a(this.joinedRoomId, state.joinedRoomId)) {
                return false;
            }
            if (!m6.l_2.a(this.errorCode, state.errorCode)) {
                return false;
            }
            if (!m6.l_2.a(this.errorKind, state.errorKind)) {
                return false;
            }
            return this.recoverable == state.recoverable;
        }

        public final boolean isRecoverable() {
            return this.recoverable;
        }

        public final String getRoom() {
            return this.room;
        }

        public final String getUserId() {
            return this.userId;
        }

        @Override
        public int hashCode() {
            int hash = ((this.account.hashCode() * 31) + this.room.hashCode()) * 31;
            String user = this.userId;
            int hash2 = (hash + (user == null ? 0 : user.hashCode())) * 31;
            String desired = this.desiredRoomId;
            int hash3 = (hash2 + (desired == null ? 0 : desired.hashCode())) * 31;
            String joined = this.joinedRoomId;
            int hash4 = (hash3 + (joined == null ? 0 : joined.hashCode())) * 31;
            Integer code = this.errorCode;
            int hash5 = (hash4 + (code == null ? 0 : code.hashCode())) * 31;
            String kind = this.errorKind;
            return ((hash5 + (kind != null ? kind.hashCode() : 0)) * 31) + Boolean.hashCode(this.recoverable);
        }

        @Override
        public String toString() {
            return "State(account=" + this.account + ", room=" + this.room + ", userId=" + this.userId + ", desiredRoomId=" + this.desiredRoomId + ", joinedRoomId=" + this.joinedRoomId + ", errorCode=" + this.errorCode + ", errorKind=" + this.errorKind + ", recoverable=" + this.recoverable + ")";
        }
    }

    public static volatile String cachedUserId;
    public static volatile boolean debugLogging;
    public static final Companion Companion = new Companion(null);
    public static final Object lock = new Object();

    public volatile l_2 messageSink;
    public volatile l_2 presenceSink;
    public volatile l6.a_2 credentialProvider;
    public volatile l_2 stateSink;
    public final Context appContext;
    public final Handler mainHandler;
    public final AtomicBoolean started;
    public final AtomicBoolean listenerAttached;
    public final AtomicBoolean disposed;
    public final MessageIdCache dedupCache;
    public final RoomGenerationTracker roomStateStore;
    public final RoomEventDispatcher mainDispatcher;
    public final RoomEventDispatcher historyDispatcher;
    public final MessageListener messageListener;
    public final ImSdkClient connectionManager;
    public final RoomBoundDispatch messageBridge;
    public final SessionLogoutGuard sessionController;
    public final ImSession roomSession;

    public ImManager(Context appContext) {
        m6.l_2.f(appContext, "appContext");
        this.appContext = appContext;
        Looper mainLooper = Looper.getMainLooper();

        this.mainHandler = new Handler(mainLooper);
        this.started = new AtomicBoolean(false);
        this.listenerAttached = new AtomicBoolean(false);
        final ImManager owner = this;
        this.disposed = new AtomicBoolean(false);
        this.dedupCache = new MessageIdCache(0, 1, null);
        this.roomStateStore = new RoomGenerationTracker();
        this.mainDispatcher = new RoomEventDispatcher(r -> mainHandler.post(r));
        this.historyDispatcher = new RoomEventDispatcher(r -> mainHandler.post(r));
        this.messageListener = new MessageListener() {
            @Override
            public void onCmdMessageReceived(List<ChatMessage> messages) {
                logMessages("onCmdMessageReceived", messages);
            }

            @Override
            public void onMessageReceived(List<ChatMessage> list) {
                if (list == null || list.isEmpty()) {
                    return;
                }
                logMessages("onMessageReceived", list);
                for (ChatMessage chatMessage : list) {
                    // Messages this client sent are skipped, so its own echoes are not emitted a
                    // second time.
                    if (chatMessage.direct() != ChatMessage.Direct.SEND) {
                        ChatMessage.ChatType chatType = chatMessage.getChatType();
                        if (chatType == ChatMessage.ChatType.ChatRoom) {
                            // Mask 14 sets bits 2, 4 and 8. The room id, generation and history
                            // flag therefore take their defaults: the id comes from the message,
                            // the generation is null, and the history flag is false.
                            emitRoomMessageWithDefaults(owner, chatMessage, null, null, false, 14, null);
                        } else if (chatType == ChatMessage.ChatType.Chat) {
                            // One-to-one messages bypass the room, generation and duplicate checks
                            // and go straight to presenceSink.
                            publishMessage(chatMessage);
                        }
                    }
                }
            }
        };
        this.connectionManager = new ImSdkClient();
        // Each dispatch reads the joined room and generation from the current session snapshot,
        // not from a value captured at construction.
        this.messageBridge = new RoomBoundDispatch(this.mainDispatcher, () -> {
            ImSession.Snapshot currentRoom = owner.roomSession.getSnapshot();
            return new RoomBoundDispatch.RoomBinding(currentRoom.getJoinedRoomId(), currentRoom.getGeneration());
        });
        LogoutCodeGetter logoutCodeGetter = new LogoutCodeGetter(this.connectionManager);
        LoggedInChecker loggedInChecker = new LoggedInChecker(this.connectionManager);
        // A single daemon thread runs replacement logouts one at a time. Being a daemon, it never
        // keeps the process alive.
        ExecutorService logoutExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "live-im-replacement-logout");
            thread.setDaemon(true);
            return thread;
        });
        m6.l_2.e(logoutExecutor, "newSingleThreadExecutor(...)");
        this.sessionController = new SessionLogoutGuard(logoutCodeGetter, loggedInChecker, logoutExecutor, r -> mainHandler.post(r));
        ImSession session = new ImSession(
                this.connectionManager,
                null,
                null,
                new LogRelay(this),
                6,
                null
        );
        // Both expiry and will-expire ask the credential provider for fresh credentials. Only the
        // log text differs.
        session.setTokenExpiryListener(value -> {
            boolean expired = (Boolean) value;
            owner.logDebug(expired ? "token expired; requesting fresh credentials" : "token will expire");
            // Credential requests use historyDispatcher. Setting or clearing sinks advances
            // mainDispatcher only, so those changes leave pending credential requests alone.
            historyDispatcher.dispatch(
                    credentialProvider, RunAction.INSTANCE
            );
            return Y5.u_2.a;
        });
        session.setTerminalLogoutListener(value -> {
            int code = ((Number) value).intValue();
            logErrorDefaults(owner, "terminal IM logout code=" + code, null, 2, null);
            return Y5.u_2.a;
        });
        session.setStateListener(value -> {
            m6.l_2.f(value, "snapshot");
            ImSession.Snapshot currentRoom = (ImSession.Snapshot) value;
            if (currentRoom.getRoomPhase() == ImSession.RoomPhase.JOINED) {
                String joinedRoomId = currentRoom.getJoinedRoomId();
                // History is fetched only when the store reports a new room or generation.
                // Repeated JOINED snapshots for the same room do not refetch.
                if (joinedRoomId != null && roomStateStore.updateRoomIfChanged(joinedRoomId, currentRoom.getGeneration())) {
                    connectionManager.fetchHistory(joinedRoomId, currentRoom.getGeneration());
                }
            }
            RoomState roomSnapshot = owner.toRoomState(currentRoom);
            // State is dispatched for every snapshot, not only JOINED ones, so sinks see
            // connecting, error and left phases too.
            mainDispatcher.dispatch(stateSink, new ListenerDispatch(roomSnapshot));
            return Y5.u_2.a;
        });
        this.roomSession = session;
    }

    /**
     * Warnings and debug output are gated by debugLogging, but logError always logs.
     */
    public void logWarn(String str) {
        if (debugLogging) {
            Log.w("ImManager", str);
        }
    }

    public void logError(String str, Throwable th) {
        String simpleName = th != null ? th.getClass().getSimpleName() : null;
        Log.e("ImManager", simpleName != null ? str + " throwableClass=" + simpleName : str);
    }

    public void logDebug(String str) {
        if (debugLogging) {
            Log.i("ImManager", str);
        }
    }

    /**
     * Default-argument helper. Bit 2 resets the room id to null, bit 4 the generation to null and
     * bit 8 the history flag to false. The last parameter is not read.
     */
    public static void emitRoomMessageWithDefaults(ImManager imManager, ChatMessage chatMessage, String str, Long generation, boolean isHistory, int mask, Object marker) {
        if ((mask & 2) != 0) {
            str = null;
        }
        if ((mask & 4) != 0) {
            generation = null;
        }
        if ((mask & 8) != 0) {
            isHistory = false;
        }
        imManager.emitRoomMessage(chatMessage, str, generation, isHistory);
    }

    /**
     * Default-argument helper. Bit 2 resets the throwable to null. The last parameter is not read.
     */
    public static void logErrorDefaults(ImManager imManager, String str, Throwable th, int mask, Object marker) {
        if ((mask & 2) != 0) {
            th = null;
        }
        imManager.logError(str, th);
    }

    public final void setReconnectEnabled(boolean enabled) {
        this.roomSession.setReconnectEnabled(enabled);
    }

    public final void setCredentialProvider(l6.a_2 provider) {
        this.credentialProvider = provider;
        // The generation is advanced whenever the provider changes, including to null.
        this.historyDispatcher.advanceGeneration();
    }

    public final void setPresenceSink(l_2 sink) {
        this.presenceSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    public final void setMessageSink(l_2 sink) {
        this.messageSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    public final void setStateSink(l_2 sink) {
        this.stateSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    /**
     * The credential provider is kept here. Only clearAll drops it.
     */
    public final void clearCallbacks() {
        this.messageSink = null;
        this.presenceSink = null;
        this.stateSink = null;
        this.mainDispatcher.advanceGeneration();
    }

    public final void refreshSession() {
        this.roomSession.refresh();
    }

    public final void connect(String appKey, String userId, String token) {
        m6.l_2.f(appKey, "appKey");
        m6.l_2.f(userId, "userId");
        m6.l_2.f(token, "token");
        // Blank credentials skip the connect with a warning. The session is never called and no
        // state change follows.
        if (y_2.a0(appKey) || y_2.a0(userId) || y_2.a0(token)) {
            this.logWarn("connect skipped — missing credentials");
            return;
        }
        this.roomSession.connect(new ImSession.Credentials(appKey, userId, token));
    }

    public final void connectDelayed(String appKey, String userId, String token, long delayMs) {
        m6.l_2.f(appKey, "appKey");
        m6.l_2.f(userId, "userId");
        m6.l_2.f(token, "token");
        // Unlike connect, blank credentials here return without logging.
        if (y_2.a0(appKey) || y_2.a0(userId) || y_2.a0(token)) {
            return;
        }
        this.roomSession.connectDelayed(new ImSession.Credentials(appKey, userId, token), delayMs);
    }

    public final void updateToken(String token) {
        m6.l_2.f(token, "token");
        if (y_2.a0(token)) {
            return;
        }
        this.roomSession.updateToken(token);
    }

    public final void switchRoom(String roomId, long generation) {
        m6.l_2.f(roomId, "roomId");
        if (y_2.a0(roomId)) {
            return;
        }
        this.roomSession.switchRoom(roomId, generation);
    }

    public final RoomState getCurrentState() {
        return this.toRoomState(this.roomSession.getSnapshot());
    }

    public final void onGenerationChanged(long generation) {
        this.roomSession.onGenerationChanged(generation);
    }

    public final String getConnectedUserId() {
        ImSession.Snapshot snapshot = this.roomSession.getSnapshot();
        // The user id is returned only while the account is CONNECTED. In any other state the
        // result is null even if the snapshot holds an id.
        if (snapshot.getAccountState() != ImSession.ConnectionState.CONNECTED) {
            snapshot = null;
        }
        if (snapshot != null) {
            return snapshot.getUserId();
        }
        return null;
    }

    public final void clearAll() {
        this.clearCallbacks();
        this.credentialProvider = null;
        this.historyDispatcher.advanceGeneration();
    }

    /**
     * compareAndSet makes shutdown run once. Callbacks are cleared first so nothing reaches the
     * sinks while the client and session are torn down.
     */
    public final void shutdown() {
        if (!this.disposed.compareAndSet(false, true)) {
            return;
        }
        this.clearAll();
        this.connectionManager.dispose();
        this.roomSession.dispose();
        this.sessionController.cancelNow();
    }

    /**
     * This does not set disposed, so a later shutdown still runs its own teardown.
     */
    public final void logoutSession(l_2 onComplete) {
        m6.l_2.f(onComplete, "onComplete");
        this.clearAll();
        ImSession.Snapshot snapshot = this.roomSession.getSnapshot();
        // Both the joined and the desired room are left, which also covers a room switch still in
        // progress.
        Iterable<String> roomIds = (Iterable<String>) M_2.h(new String[]{snapshot.getJoinedRoomId(), snapshot.getDesiredRoomId()});
        for (String roomId : roomIds) {
            this.connectionManager.leaveRoom(roomId);
        }
        // Rooms are left before the client and session are disposed; keep this order.
        this.connectionManager.dispose();
        this.roomSession.dispose();
        this.sessionController.logoutAsync(new OutcomeMapper(onComplete));
    }

    public final void publishRoomCount(String roomId, long generation, int count) {
        ImSession.Snapshot currentRoom = this.roomSession.getSnapshot();
        // A count is published only while still joined to the same room at the same generation.
        // Late completions from an earlier room or generation are discarded.
        if (currentRoom.getRoomPhase() != ImSession.RoomPhase.JOINED || !m6.l_2.a(currentRoom.getJoinedRoomId(), roomId) || currentRoom.getGeneration() != generation) {
            return;
        }
        l_2 sink = this.messageSink;
        if (sink != null) {
            this.messageBridge.dispatchForRoom(roomId, generation, sink, RoomHistoryReveal.historyCompleteEvent(roomId, generation, count));
        }
    }

    /**
     * The room id is the explicit argument, else the message target, else the conversation id. A
     * message with none of these is dropped.
     */
    public final void emitRoomMessage(ChatMessage message, String str, Long generation, boolean isHistory) {
        if (str == null) {
            String target = message.getTo();
            if (target == null) {
                target = message.conversationId();
            }
            str = target;
            if (str == null) {
                return;
            }
        }
        ImSession.Snapshot currentRoom = this.roomSession.getSnapshot();
        String joinedRoomId = currentRoom.getJoinedRoomId();
        if (joinedRoomId == null) {
            this.logDebug("drop chat-room message no-active-room=true");
            return;
        }
        if (!m6.l_2.a(joinedRoomId, str)) {
            this.logDebug("drop chat-room message room-mismatch=true");
            return;
        }
        // Only history passes a generation. Live messages use null and skip this check, while
        // history from an older generation is dropped.
        if (generation != null && currentRoom.getGeneration() != generation.longValue()) {
            this.logDebug("drop chat-room history stale-generation=true");
            return;
        }
        // History replays are not checked against the id cache. Only live messages go through
        // duplicate detection.
        if (!isHistory) {
            MessageIdCache messageIdCache = this.dedupCache;
            String msgId = message.getMsgId();
            if (msgId == null) {
                msgId = "";
            }
            if (!messageIdCache.isNewMessage(str, msgId)) {
                this.logDebug("drop chat-room message duplicate-id=true");
                return;
            }
        }
        Map<String, Object> messageMap = this.buildMessageMap(message);
        if (messageMap == null) {
            return;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(messageMap);
        linkedHashMap.put("channelId", str);
        linkedHashMap.put("messageId", message.getMsgId());
        // isMine compares the sender with the session's user id at emit time, not the user at send
        // time.
        linkedHashMap.put("isMine", m6.l_2.a(message.getFrom(), currentRoom.getUserId()));
        linkedHashMap.put("isHistory", Boolean.valueOf(isHistory));
        // Dispatch is tied to the room and current generation, so the bridge can drop delivery if
        // the room changes before it runs.
        this.messageBridge.dispatchForRoom(str, currentRoom.getGeneration(), this.messageSink, linkedHashMap);
    }

    /**
     * Private messages go to presenceSink. The type comes from ext "msg_type", falling back to
     * "msgType". A number is used as is, a string is parsed and yields 1 when parsing gives null,
     * and with neither present the type is 1 for text bodies and 2 otherwise.
     */
    public final void publishMessage(ChatMessage message) {
        String str;
        Map map = message.ext();
        if (map == null) {
            map = G_2.f();
        }
        ChatMessage chatMessage = message;
        MessageBody body = chatMessage.getBody();
        Object msgTypeValue = map.get("msg_type");
        if (msgTypeValue == null) {
            msgTypeValue = map.get("msgType");
        }
        int msgType;
        if (msgTypeValue instanceof Number) {
            msgType = ((Number) msgTypeValue).intValue();
        } else if (msgTypeValue instanceof String) {
            Integer parsed = v_2.o((String) msgTypeValue);
            msgType = parsed != null ? parsed.intValue() : 1;
        } else {
            msgType = body instanceof TextMessageBody ? 1 : 2;
        }
        if (body instanceof TextMessageBody) {
            String text = ((TextMessageBody) body).getMessage();
            str = text != null ? y_2.I0(text).toString() : null;
            if (str == null) {
                str = "";
            }
        } else if (body instanceof ImageMessageBody) {
            ImageMessageBody imageMessageBody = (ImageMessageBody) body;
            String remoteUrl = imageMessageBody.getRemoteUrl();
            String imageUrl = remoteUrl != null ? y_2.I0(remoteUrl).toString() : null;
            if (imageUrl == null) {
                imageUrl = "";
            }
            if (y_2.a0(imageUrl)) {
                String thumbnailUrl = imageMessageBody.getThumbnailUrl();
                if (thumbnailUrl != null) {
                    m6.l_2.c(thumbnailUrl);
                    str = y_2.I0(thumbnailUrl).toString();
                } else {
                    str = null;
                }
                imageUrl = str == null ? "" : str;
            }
            str = y_2.a0(imageUrl) ? extractContent(map) : imageUrl;
        } else {
            str = extractContent(map);
        }
        if (chatMessage.getBody() instanceof ImageMessageBody) {
            ImageMessageBody imageBody = (ImageMessageBody) chatMessage.getBody();
            String remoteUrl = imageBody.getRemoteUrl();
            String thumbnailUrl = imageBody.getThumbnailUrl();
            this.logDebug("private image mapped id=" + message.getMsgId() + " contentPresent=" + (!y_2.a0(str)) + " remoteUrlPresent=" + (!(remoteUrl == null || y_2.a0(remoteUrl))) + " thumbnailUrlPresent=" + (!(thumbnailUrl == null || y_2.a0(thumbnailUrl))) + " extKeys=" + x_2.m0(map.keySet()));
        }
        String from = message.getFrom();
        if (from == null) {
            from = "";
        }
        j_2 idPair = o_2.a("id", message.getMsgId());
        j_2 fromPair = o_2.a("fromUserId", from);
        String to = message.getTo();
        if (to == null) {
            to = "";
        }
        // createdAt carries the message time as supplied by the client.
        Map messageMap = G_2.h(idPair, fromPair, o_2.a("toUserId", to), o_2.a("content", str), o_2.a("msgType", msgType), o_2.a("isMine", m6.l_2.a(from, this.roomSession.getSnapshot().getUserId())), o_2.a("createdAt", message.getMsgTime()));
        this.mainDispatcher.dispatch(this.presenceSink, new MapConsumer(messageMap));
    }

    /**
     * Custom bodies become event maps, and non-empty text becomes a "chat" entry. Every other body
     * type, and empty text, returns null, which makes emitRoomMessage drop the message.
     */
    public final Map buildMessageMap(ChatMessage message) {
        MessageBody body = message.getBody();
        if (body instanceof CustomMessageBody) {
            return buildCustomEventMap(message, (CustomMessageBody) body);
        }
        if (!(body instanceof TextMessageBody)) {
            return null;
        }
        String text = ((TextMessageBody) body).getMessage();
        if (text != null) {
            text = y_2.I0(text).toString();
        }
        if (text == null) {
            text = "";
        }
        if (text.length() == 0) {
            return null;
        }
        // The nickname falls back from the "nickname" attribute to the sender id, then to the
        // literal "用户".
        String stringAttribute = message.getStringAttribute("nickname", "");
        if (y_2.a0(stringAttribute)) {
            stringAttribute = message.getFrom();
            if (stringAttribute == null) {
                stringAttribute = "用户";
            } else {
                m6.l_2.c(stringAttribute);
            }
        }
        return G_2.h(o_2.a("customEvent", "chat"), o_2.a("type", "chat"), o_2.a("nickname", stringAttribute), o_2.a("content", text));
    }

    /**
     * Returns the first non-blank of ext "content", "url" and "image_url", or an empty string if
     * all are blank.
     */
    public final String extractContent(Map map) {
        String string;
        Object obj = map.get("content");
        String str = null;
        String trimmed = (obj == null || (string = obj.toString()) == null) ? null : y_2.I0(string).toString();
        String content = trimmed == null ? "" : trimmed;
        if (y_2.a0(content)) {
            Object obj2 = map.get("url");
            String string2 = obj2 != null ? obj2.toString() : null;
            trimmed = string2 != null ? y_2.I0(string2).toString() : null;
            content = trimmed == null ? "" : trimmed;
        }
        if (y_2.a0(content)) {
            Object obj3 = map.get("image_url");
            String string3 = obj3 != null ? obj3.toString() : null;
            if (string3 != null) {
                str = y_2.I0(string3).toString();
            }
            return str == null ? "" : str;
        }
        return content;
    }

    /**
     * Returns null for a blank or unknown event, or for a "chat" event with no content, so
     * emitRoomMessage drops the message. Many fields are written under both snake_case and
     * camelCase keys, so readers of either spelling get the same value.
     */
    public final Map buildCustomEventMap(ChatMessage message, CustomMessageBody body) {
        String trimmedContent;
        String event = body.event();
        if (event == null) {
            event = "";
        }
        if (y_2.a0(event)) {
            return null;
        }
        Map params = body.getParams();
        if (params == null) {
            params = G_2.f();
        }
        final Map payloadParams = params;
        // A missing or malformed payload yields an empty object, so optString gives "" and opt
        // gives null below.
        JSONObject payload = parseJsonObject((String) params.get("payload"));
        String nickname = payload.optString("nickname");
        // Nickname fallback order is payload nickname, then "用户" plus the uid, then the sender id,
        // then "用户".
        if (y_2.a0(nickname)) {
            Object uid = payload.opt("uid");
            if (uid != null) {
                nickname = "用户" + uid;
            } else {
                nickname = message.getFrom();
                if (nickname == null) {
                    nickname = "用户";
                } else {
                    m6.l_2.c(nickname);
                }
            }
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("customEvent", event);
        linkedHashMap.put("type", event);
        linkedHashMap.put("nickname", nickname);
        linkedHashMap.put("nick", nickname);
        linkedHashMap.put("sender_im_user_id", message.getFrom());
        linkedHashMap.put("senderImUserId", message.getFrom());
        linkedHashMap.put("uid", payload.opt("uid"));
        linkedHashMap.put("role", payload.opt("role"));
        String avatar = payload.optString("avatar");
        m6.l_2.c(avatar);
        linkedHashMap.put("avatar", y_2.a0(avatar) ? null : avatar);
        linkedHashMap.put("level", payload.opt("level"));
        Object guardType = payload.opt("guard_type");
        if (guardType == null) {
            guardType = payload.opt("guardType");
        }
        linkedHashMap.put("guard_type", guardType);
        linkedHashMap.put("guardType", linkedHashMap.get("guard_type"));
        Object displayId = payload.opt("display_id");
        if (displayId == null) {
            displayId = payload.opt("displayId");
        }
        linkedHashMap.put("display_id", displayId);
        // room_id from the params takes precedence over room_id inside the payload.
        Object str = (String) params.get("room_id");
        if (str == null) {
            str = payload.opt("room_id");
        }
        linkedHashMap.put("room_id", str);
        switch (event) {
            case "chat":
                String chatContent = payload.optString("content");
                m6.l_2.e(chatContent, "optString(...)");
                trimmedContent = y_2.I0(chatContent).toString();
                if (trimmedContent.length() == 0) {
                    return null;
                }
                linkedHashMap.put("content", trimmedContent);
                return linkedHashMap;
            case "gift":
                linkedHashMap.put("gift_id", payload.opt("gift_id"));
                // Gift fields are looked up under several alternative keys; the first non-blank value wins.
                Iterator giftNames = s_2.x(x_2.O((Iterable) p_2.o(new String[]{"gift_name", "giftName"})), key -> payload.optString((String) key)).iterator();
                Object next = null;
                while (giftNames.hasNext()) {
                    String candidate = (String) giftNames.next();
                    m6.l_2.c(candidate);
                    if (!y_2.a0(candidate)) {
                        next = candidate;
                        break;
                    }
                }
                String giftName = next != null ? (String) next : "";
                if (y_2.a0(giftName)) {
                    Iterator paramGiftNames = s_2.x(x_2.O((Iterable) p_2.o(new String[]{"gift_name", "giftName"})), key -> {
                        Object value = payloadParams.get(key);
                        String string = value != null ? value.toString() : null;
                        if (string == null) {
                            return "";
                        }
                        return string;
                    }).iterator();
                    Object next2 = null;
                    while (paramGiftNames.hasNext()) {
                        String candidate = (String) paramGiftNames.next();
                        if (!y_2.a0(candidate)) {
                            next2 = candidate;
                            break;
                        }
                    }
                    giftName = next2 != null ? (String) next2 : "";
                }
                linkedHashMap.put("gift_name", giftName);
                linkedHashMap.put("giftName", giftName);
                Integer giftCount = toInteger(payload.opt("count"));
                // The count defaults to 1 when missing or not convertible.
                linkedHashMap.put("count", giftCount != null ? giftCount.intValue() : 1);
                linkedHashMap.put("full_screen", Boolean.valueOf(payload.optBoolean("full_screen")));
                Iterator giftIcons = s_2.x(x_2.O((Iterable) p_2.o(new String[]{"gift_icon", "icon", "icon_url"})), key -> payload.optString((String) key)).iterator();
                Object next3 = null;
                while (giftIcons.hasNext()) {
                    String candidate = (String) giftIcons.next();
                    m6.l_2.c(candidate);
                    if (!y_2.a0(candidate)) {
                        next3 = candidate;
                        break;
                    }
                }
                String giftIcon = next3 != null ? (String) next3 : "";
                linkedHashMap.put("gift_icon", giftIcon);
                String animationUrl = "";
                // Animation sources are tried in this listed order, and the first non-blank wins.
                Iterator animationUrls = s_2.x(x_2.O((Iterable) p_2.o(new String[]{"svga_url", "mp4_url", "vap_url", "animation_url", "effect_url", "url"})), key -> payload.optString((String) key)).iterator();
                while (animationUrls.hasNext()) {
                    String candidate = (String) animationUrls.next();
                    m6.l_2.c(candidate);
                    if (!y_2.a0(candidate)) {
                        animationUrl = candidate;
                        break;
                    }
                }
                linkedHashMap.put("animationUrl", animationUrl);
                linkedHashMap.put("content", "送出");
                return linkedHashMap;
            case "mute":
                // The uid is normalised to Long when convertible. Otherwise the raw payload value,
                // possibly null, is kept.
                Object mutedUid = toLong(payload.opt("uid"));
                if (mutedUid == null) {
                    mutedUid = payload.opt("uid");
                }
                linkedHashMap.put("uid", mutedUid);
                return linkedHashMap;
            case "unmute":
                Object unmutedUid = toLong(payload.opt("uid"));
                if (unmutedUid == null) {
                    unmutedUid = payload.opt("uid");
                }
                linkedHashMap.put("uid", unmutedUid);
                return linkedHashMap;
            case "kick":
                Object kickedUid = toLong(payload.opt("uid"));
                if (kickedUid == null) {
                    kickedUid = payload.opt("uid");
                }
                linkedHashMap.put("uid", kickedUid);
                return linkedHashMap;
            case "guard":
                linkedHashMap.put("renew", Boolean.valueOf(payload.optBoolean("renewed")));
                return linkedHashMap;
            case "enter":
                linkedHashMap.put("content", "来了");
                linkedHashMap.put("online", payload.opt("online"));
                return linkedHashMap;
            case "follow":
                linkedHashMap.put("content", "关注了主播");
                return linkedHashMap;
            case "like":
                Integer likeCount = toInteger(payload.opt("count"));
                linkedHashMap.put("count", likeCount != null ? likeCount.intValue() : 1);
                return linkedHashMap;
            case "program":
                String programName = payload.optString("name");
                linkedHashMap.put("program_name", y_2.a0(programName) ? "节目" : programName);
                linkedHashMap.put("name", programName);
                linkedHashMap.put("program_id", payload.opt("program_id"));
                Integer integer = toInteger(payload.opt("duration"));
                // The duration comes from "duration", then "duration_sec", else 5.
                if (integer == null && (integer = toInteger(payload.opt("duration_sec"))) == null) {
                    integer = 5;
                }
                linkedHashMap.put("duration", integer);
                return linkedHashMap;
            case "ticket":
                linkedHashMap.put("order_id", payload.opt("order_id"));
                linkedHashMap.put("show_id", payload.opt("show_id"));
                linkedHashMap.put("theme", payload.optString("theme"));
                linkedHashMap.put("price", payload.opt("price"));
                linkedHashMap.put("buyer_count", payload.opt("buyer_count"));
                linkedHashMap.put("buyer_avatars", toStringList(payload.opt("buyer_avatars")));
                String ticketContent = payload.optString("content");
                if (y_2.a0(ticketContent)) {
                    ticketContent = "购买了门票";
                }
                linkedHashMap.put("content", ticketContent);
                return linkedHashMap;
            case "exp":
                linkedHashMap.put("exp", payload.opt("exp"));
                return linkedHashMap;
            // Unknown events return null, so they are never emitted.
            default:
                logDebug("unknown custom event skipped=true");
                return null;
        }
    }

    /**
     * A non-array value gives an empty list. Null, JSON null and entries that come out empty are
     * skipped, so the result holds no empty strings.
     */
    public final List toStringList(Object obj) {
        JSONArray jsonArray = obj instanceof JSONArray ? (JSONArray) obj : null;
        if (jsonArray == null) {
            return p_2.l();
        }
        Iterable indices = h_2.n(0, jsonArray.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            Object element = jsonArray.opt(((Z5.C_2) it).b());
            String string = (element == null || m6.l_2.a(element, JSONObject.NULL)) ? null : element.toString();
            String str = string != null ? y_2.I0(string).toString() : null;
            if (str != null && str.length() <= 0) {
                str = null;
            }
            if (str != null) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    /**
     * Non-Integer numbers are narrowed with intValue, so 3.9 becomes 3 and longs outside the int
     * range wrap. A string gives whatever the parser returns, which may be null.
     */
    public final Integer toInteger(Object obj) {
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        if (obj instanceof Number) {
            return Integer.valueOf(((Number) obj).intValue());
        }
        if (obj instanceof String) {
            return v_2.o(y_2.I0((String) obj).toString());
        }
        return null;
    }

    /**
     * Integers are widened and other numbers go through longValue, so 2.7 becomes 2. A string
     * gives whatever the parser returns, which may be null.
     */
    public final Long toLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Integer) {
            return Long.valueOf(((Number) obj).intValue());
        }
        if (obj instanceof Number) {
            return Long.valueOf(((Number) obj).longValue());
        }
        if (obj instanceof String) {
            return v_2.q(y_2.I0((String) obj).toString());
        }
        return null;
    }

    /**
     * Never returns null. A blank, null or malformed string gives an empty object.
     */
    public final JSONObject parseJsonObject(String str) {
        if (str == null || y_2.a0(str)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(str);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public final void logMessages(String str, List list) {
        if (!debugLogging) {
            return;
        }
        logDebug(str + " count=" + (list != null ? list.size() : 0));
        Iterable messages = list;
        if (list == null) {
            messages = p_2.l();
        }
        for (Object obj : messages) {
            ChatMessage chatMessage = (ChatMessage) obj;
            MessageBody body = chatMessage.getBody();
            logDebug(str + " id=" + chatMessage.getMsgId() + " chatType=" + chatMessage.getChatType() + " direction=" + chatMessage.direct() + " type=" + chatMessage.getType() + " body=" + (body != null ? body.getClass().getSimpleName() : null) + " from=" + chatMessage.getFrom() + " to=" + chatMessage.getTo());
            if (chatMessage.getChatType() == ChatMessage.ChatType.ChatRoom) {
                String prefix = str + " id=" + chatMessage.getMsgId();
                MessageBody roomBody = chatMessage.getBody();
                if (roomBody instanceof TextMessageBody) {
                    logLongText(prefix, "text", ((TextMessageBody) roomBody).getMessage());
                } else if (roomBody instanceof CustomMessageBody) {
                    logLongText(prefix, "event", ((CustomMessageBody) roomBody).event());
                    logLongText(prefix, "params", ((CustomMessageBody) roomBody).getParams());
                }
                logLongText(prefix, "attributes", chatMessage.ext());
            }
        }
    }

    // Logs a value in single-line chunks of at most 800 characters.
    public final void logLongText(String str, String label, Object obj) {
        String text = obj != null ? obj.toString() : null;
        if (text == null) {
            text = "";
        }
        // Line breaks become spaces before chunking. For example, 1700 characters log as part=1/3
        // and part=2/3 of 800 characters each, then part=3/3 of 100.
        List chunks = (List) v6.B_2.N0(w_2.D(w_2.D(text, '\n', ' ', false, 4, null), '\r', ' ', false, 4, null), 800);
        // Empty text still logs one empty part, so the label appears in the log.
        if (chunks.isEmpty()) {
            chunks = Z5.o_2.e("");
        }
        List list = chunks;
        int size = list.size();
        int index = 0;
        for (Object chunk : list) {
            int part = index + 1;
            if (index < 0) {
                p_2.u();
            }
            logDebug(str + " " + label + " part=" + part + "/" + size + " value=" + chunk);
            index = part;
        }
    }

    /**
     * Enum names are lowercased with Locale.ROOT, so the strings do not depend on the device
     * locale. For example, "CONNECTED" becomes "connected" even under a Turkish locale.
     */
    public final RoomState toRoomState(ImSession.Snapshot snapshot) {
        String account = snapshot.getAccountState().name().toLowerCase(Locale.ROOT);
        m6.l_2.e(account, "toLowerCase(...)");
        String room = snapshot.getRoomPhase().name().toLowerCase(Locale.ROOT);
        m6.l_2.e(room, "toLowerCase(...)");
        String userId = snapshot.getUserId();
        String desiredRoomId = snapshot.getDesiredRoomId();
        String joinedRoomId = snapshot.getJoinedRoomId();
        Integer errorCode = snapshot.getErrorCode();
        ImSession.ErrorKind errorKind = snapshot.getErrorKind();
        String errorKindName = errorKind != null && errorKind.name() != null ? errorKind.name().toLowerCase(Locale.ROOT) : null;
        if (errorKindName != null) {
            m6.l_2.e(errorKindName, "toLowerCase(...)");
        }
        return new RoomState(account, room, userId, desiredRoomId, joinedRoomId, errorCode, errorKindName, snapshot.getRecoverable());
    }

    /**
     * Wraps the chat client. The volatile generation marks which registered listeners are current,
     * and work runs through taskQueue.
     */
    public final class ImSdkClient implements ImSession.SdkBridge {
        public volatile long generation;
        public ConnectionListener connectionListener;
        public ChatRoomChangeListener chatRoomListener;
        public final AtomicBoolean disposed = new AtomicBoolean(false);
        public final ExclusiveSection taskQueue = new ExclusiveSection(null, null, 3, null);

        @Override
        public void register(ImSession.ConnectionListener2 listener) {
            m6.l_2.f(listener, "listener");
            // The generation is bumped before the listeners are built. New listeners capture the
            // new value, and any still-registered older ones see a mismatch in runIfCurrent and go
            // quiet.
            generation += 1L;
            long currentGeneration = generation;
            ConnectionListener newConnectionListener = createConnectionListener(listener, currentGeneration);
            ChatRoomChangeListener newChatRoomListener = createChatRoomListener(listener, currentGeneration);
            connectionListener = newConnectionListener;
            chatRoomListener = newChatRoomListener;
            ChatClient chatClient = ChatClient.getInstance();
            chatClient.addConnectionListener(newConnectionListener);
            chatClient.chatroomManager().addChatRoomChangeListener(newChatRoomListener);
            // The message listener is attached once for the whole ImManager, shared across
            // repeated register calls. Only the compareAndSet in removeListeners detaches it
            // again.
            if (listenerAttached.compareAndSet(false, true)) {
                chatClient.chatManager().addMessageListener(messageListener);
            }
        }

        @Override
        public void release() {
            removeListeners();
        }

        public final void dispose() {
            // The flag is set first, so history callbacks and posted runnables that check it stop
            // before the queue and listeners are torn down.
            disposed.set(true);
            taskQueue.initialize();
            removeListeners();
        }

        @Override
        public void loginWithToken2(String token, ImSession.ResultCallback callback) {
            m6.l_2.f(token, "token");
            m6.l_2.f(callback, "callback");
            // A null result from runIfActive means the task was not accepted. The callback then
            // fails with -1 so the caller is never left waiting.
            if (taskQueue.runIfActive(new RenewTokenAction(token, this, callback, ImManager.this)) == null) {
                callback.onFailure(-1, null);
            }
        }

        @Override
        public void loginWithCredentials(String userId, String token, ImSession.ResultCallback callback) {
            m6.l_2.f(userId, "userId");
            m6.l_2.f(token, "token");
            m6.l_2.f(callback, "callback");
            Object queued = this.taskQueue.runIfActive(() -> {
                try {
                    Object currentUserResult;
                    try {
                        currentUserResult = k_2.b(ChatClient.getInstance().getCurrentUser());
                    } catch (Throwable th) {
                        currentUserResult = k_2.b(Y5.l_2.a(th));
                    }
                    // If reading the current user fails, it is treated as no current user, and
                    // login proceeds without a logout.
                    String currentUser = (String) (k_2.f(currentUserResult) ? null : currentUserResult);
                    // A previous session must be closed before logging in again.
                    if (currentUser != null && !y_2.a0(currentUser)) {
                        ChatClient.getInstance().logout(false);
                    }
                    ChatClient.getInstance().loginWithToken(userId, token, newCallbackWrapper(callback));
                } catch (Throwable th) {
                    logError("loginWithToken throw", th);
                    callback.onFailure(-1, th.getMessage());
                }
                return Y5.u_2.a;
            });
            if (queued == null) {
                callback.onFailure(-1, null);
            }
        }

        @Override
        public void logout2() {
            this.taskQueue.runIfActive(() -> {
                Object result;
                try {
                    result = k_2.b(ChatClient.getInstance().logout(false));
                } catch (Throwable th) {
                    result = k_2.b(Y5.l_2.a(th));
                }
                return k_2.a(result);
            });
        }

        public final int logoutBlocking() {
            // Unlike the other operations, this runs under the queue's lock on the calling thread
            // and returns the logout code directly.
            return ((Number) taskQueue.withLock(BlockingLogoutAction.INSTANCE)).intValue();
        }

        @Override
        public void leaveRoom(String roomId) {
            m6.l_2.f(roomId, "roomId");
            this.taskQueue.runIfActive(() -> {
                Object result;
                try {
                    ChatClient.getInstance().chatroomManager().leaveChatRoom(roomId);
                    result = k_2.b(Y5.u_2.a);
                } catch (Throwable th) {
                    result = k_2.b(Y5.l_2.a(th));
                }
                Throwable failure = k_2.d(result);
                if (failure != null) {
                    logError("leaveChatRoom failed", failure);
                }
                return k_2.a(result);
            });
        }

        @Override
        public void joinRoom(String roomId, ImSession.ResultCallback callback) {
            m6.l_2.f(roomId, "roomId");
            m6.l_2.f(callback, "callback");
            if (this.taskQueue.runIfActive(new JoinChatRoomAction(roomId, ImManager.this, callback)) == null) {
                callback.onFailure(-1, null);
            }
        }

        @Override
        public void connectAsync(String appKey, ImSession.ResultCallback callback) {
            m6.l_2.f(appKey, "appKey");
            m6.l_2.f(callback, "callback");
            Runnable runnable = () -> {
                // The disposed flag is checked when the runnable actually runs, since a posted
                // runnable may run after dispose.
                if (!this.disposed.get() && this.taskQueue.runIfActive(new InitClientAction(appKey, callback, ImManager.this)) == null) {
                    callback.onFailure(-1, null);
                }
            };
            // Client initialisation always happens on the main thread. It runs inline when already
            // there, otherwise it is posted.
            if (m6.l_2.a(Looper.myLooper(), Looper.getMainLooper())) {
                runnable.run();
                return;
            }
            mainHandler.post(runnable);
        }

        @Override
        public boolean isLoggedInAs(String userId) {
            m6.l_2.f(userId, "userId");
            ChatClient chatClient = ChatClient.getInstance();
            Object result;
            try {
                // This reports true only when the client's current user matches and the client is
                // connected. Any exception reports false.
                result = k_2.b(m6.l_2.a(chatClient.getCurrentUser(), userId) && chatClient.isConnected());
            } catch (Throwable th) {
                result = k_2.b(Y5.l_2.a(th));
            }
            Boolean fallback = Boolean.FALSE;
            return (Boolean) (k_2.f(result) ? fallback : result);
        }

        public final boolean hasLoggedInSession() {
            ChatClient chatClient = ChatClient.getInstance();
            // A session counts as present if the client reports a previous login, or if it has a
            // non-blank current user.
            if (!chatClient.isLoggedInBefore()) {
                String currentUser = chatClient.getCurrentUser();
                if (currentUser == null || y_2.a0(currentUser)) {
                    return false;
                }
            }
            return true;
        }

        public final CallbackAdapter newCallbackWrapper(ImSession.ResultCallback callback) {
            return new CallbackAdapter(callback);
        }

        public final String safeString(Object obj) {
            String string = obj != null ? obj.toString() : null;
            if (string == null) {
                string = "";
            }
            // Line breaks are replaced with spaces so each history log entry stays on one line.
            return v6.B_2.Q0(w_2.D(w_2.D(string, '\n', ' ', false, 4, null), '\r', ' ', false, 4, null), 2500);
        }

        public final void removeListeners() {
            // The generation is bumped first, so callbacks from the removed listeners that arrive
            // late are ignored by runIfCurrent even if removal throws.
            this.generation += 1L;
            ChatClient chatClient = ChatClient.getInstance();
            ConnectionListener currentConnectionListener = this.connectionListener;
            if (currentConnectionListener != null) {
                Object result;
                try {
                    chatClient.removeConnectionListener(currentConnectionListener);
                    result = k_2.b(Y5.u_2.a);
                } catch (Throwable th) {
                    result = k_2.b(Y5.l_2.a(th));
                }
                // Failures to remove a listener are swallowed, so teardown always reaches the
                // field resets below.
                k_2.a(result);
            }
            ChatRoomChangeListener currentChatRoomListener = this.chatRoomListener;
            if (currentChatRoomListener != null) {
                Object result2;
                try {
                    chatClient.chatroomManager().removeChatRoomListener(currentChatRoomListener);
                    result2 = k_2.b(Y5.u_2.a);
                } catch (Throwable th2) {
                    result2 = k_2.b(Y5.l_2.a(th2));
                }
                k_2.a(result2);
            }
            // Removal is paired with the compareAndSet in register, so the listener is removed at
            // most once per attach.
            if (listenerAttached.compareAndSet(true, false)) {
                try {
                    chatClient.chatManager().removeMessageListener(messageListener);
                    k_2.b(Y5.u_2.a);
                } catch (Throwable th3) {
                    k_2.b(Y5.l_2.a(th3));
                }
            }
            this.connectionListener = null;
            this.chatRoomListener = null;
        }

        public final ConnectionListener createConnectionListener(final ImSession.ConnectionListener2 listener, final long gen) {
            return new ConnectionListener() {
                // Ignores events from listeners that were replaced or disposed.
                public final void runIfCurrent(l6.a_2 block) {
                    if (disposed.get() || gen != generation) {
                        return;
                    }
                    block.invoke();
                }

                @Override
                public void onConnected() {
                    runIfCurrent(new ConnectedEvent(listener));
                }

                @Override
                public void onDisconnected(int errorCode) {
                    runIfCurrent(new DisconnectedEvent(listener, errorCode));
                }

                @Override
                public void onLogout(int errorCode, String info) {
                    runIfCurrent(new LogoutEvent(listener, errorCode));
                }

                @Override
                public void onTokenExpired() {
                    runIfCurrent(new TokenExpiredEvent(listener));
                }

                @Override
                public void onTokenWillExpire() {
                    runIfCurrent(new TokenWillExpireEvent(listener));
                }
            };
        }

        public final ChatRoomChangeListener createChatRoomListener(final ImSession.ConnectionListener2 listener, final long gen) {
            // Only room-destroyed and removed-from-room events reach the session. The other
            // callbacks just check their arguments.
            return new ChatRoomChangeListener() {
                // This is the same staleness rule as the connection listener. Events from a
                // replaced or disposed registration are dropped.
                public final void runIfCurrent(l6.a_2 block) {
                    if (disposed.get() || gen != generation) {
                        return;
                    }
                    block.invoke();
                }

                @Override
                public void onAdminAdded(String chatRoomId, String admin) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(admin, "admin");
                }

                @Override
                public void onAdminRemoved(String chatRoomId, String admin) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(admin, "admin");
                }

                @Override
                public void onAllMemberMuteStateChanged(String chatRoomId, boolean isAllMuted) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                }

                @Override
                public void onAnnouncementChanged(String chatRoomId, String announcement) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(announcement, "announcement");
                }

                @Override
                public void onChatRoomDestroyed(String roomId, String roomName) {
                    m6.l_2.f(roomId, "roomId");
                    m6.l_2.f(roomName, "roomName");
                    runIfCurrent(new RoomDestroyedEvent(listener, roomId));
                }

                @Override
                public void onMemberExited(String roomId, String roomName, String participant) {
                    m6.l_2.f(roomId, "roomId");
                    m6.l_2.f(roomName, "roomName");
                    m6.l_2.f(participant, "participant");
                }

                @Override
                public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(mutes, "mutes");
                }

                @Override
                public void onMuteListRemoved(String chatRoomId, List<String> mutes) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(mutes, "mutes");
                }

                @Override
                public void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(newOwner, "newOwner");
                    m6.l_2.f(oldOwner, "oldOwner");
                }

                @Override
                public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {
                    m6.l_2.f(roomId, "roomId");
                    m6.l_2.f(roomName, "roomName");
                    m6.l_2.f(participant, "participant");
                    runIfCurrent(new RemovedFromRoomEvent(listener, reason, roomId));
                }

                @Override
                public void onWhiteListAdded(String chatRoomId, List<String> whitelist) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(whitelist, "whitelist");
                }

                @Override
                public void onWhiteListRemoved(String chatRoomId, List<String> whitelist) {
                    m6.l_2.f(chatRoomId, "chatRoomId");
                    m6.l_2.f(whitelist, "whitelist");
                }
            };
        }

        /**
         * If the queue refuses the task, no completion is posted; the refusal is only logged.
         */
        public final void fetchHistory(String roomId, long generation) {
            m6.l_2.f(roomId, "roomId");
            if (this.taskQueue.runIfActive(() -> {
                try {
                    FetchMessageOption fetchMessageOption = new FetchMessageOption();
                    // Pages go backwards from the newest message, and fetched messages are not
                    // stored locally.
                    fetchMessageOption.setDirection(Conversation.SearchDirection.UP);
                    fetchMessageOption.setIsSave(false);
                    // Each fetch starts from the empty cursor with fresh collections, so separate
                    // fetches for different rooms or generations never share state.
                    fetchHistoryPage(roomId, generation, fetchMessageOption, "", new ArrayList(), new LinkedHashSet());
                    return Y5.u_2.a;
                } catch (Throwable th) {
                    logError("asyncFetchHistoryMessages throw room=" + roomId, th);
                    // A throw before paging starts still posts a completion with count 0 on the
                    // main thread, so listeners are not left waiting.
                    return mainHandler.post(() -> publishRoomCount(roomId, generation, 0));
                }
            }) == null) {
                logWarn("historyMessages skipped room=" + roomId + " disposed=true");
            }
        }

        // Pages backwards through the room history until enough chat messages are collected or the cursor repeats.
        public final void fetchHistoryPage(String roomId, long generation, FetchMessageOption options, String cursor, List collectedMessages, Set requestCursors) {
            if (disposed.get()) {
                return;
            }
            // Every cursor, including the initial empty one, is recorded before the request. If
            // the server hands back a cursor already used, the loop stops and delivers what it has
            // instead of refetching the same page forever.
            if (!requestCursors.add(cursor)) {
                logWarn("historyMessages stopped room=" + roomId + " repeatedCursor=true collected=" + collectedMessages.size());
                dispatchHistory(roomId, generation, collectedMessages);
                return;
            }
            // Page size shrinks as messages accumulate so the total never exceeds 100. For
            // example, 0 collected asks for 50, 50 collected asks for 50, 70 collected asks for
            // 30, and 100 collected gives 0, which ends paging.
            int pageSize = Math.min(50, 100 - collectedMessages.size());
            if (pageSize <= 0) {
                dispatchHistory(roomId, generation, collectedMessages);
                return;
            }
            logDebug("historyMessages request room=" + roomId + " pageSize=" + pageSize + " page=" + requestCursors.size() + " collected=" + collectedMessages.size() + " cursorPresent=" + (!y_2.a0(cursor)));
            try {
                ChatManager chatManager = ChatClient.getInstance().chatManager();
                Conversation.ConversationType conversationType = Conversation.ConversationType.ChatRoom;
                chatManager.asyncFetchHistoryMessages(roomId, conversationType, pageSize, cursor, options, new ValueCallBack<CursorResult<ChatMessage>>() {
                    public void onPageSuccess(CursorResult<ChatMessage> result) {
                        if (disposed.get()) {
                            return;
                        }
                        List data = result != null ? (List) result.getData() : null;
                        if (data == null) {
                            data = p_2.l();
                        }
                        // Every message type is collected, but only text or "chat" events count
                        // toward the chat total. Paging can therefore continue past pages full of
                        // gifts or other events.
                        collectedMessages.addAll(data);
                        String nextCursor = result != null ? result.getCursor() : null;
                        if (nextCursor == null) {
                            nextCursor = "";
                        }
                        int chatCount = 0;
                        for (Object element : collectedMessages) {
                            if (isTextOrChatMessage((ChatMessage) element)) {
                                chatCount++;
                                if (chatCount < 0) {
                                    p_2.t();
                                }
                            }
                        }
                        logDebug("historyMessages pageSuccess room=" + roomId + " page=" + requestCursors.size() + " received=" + data.size() + " collected=" + collectedMessages.size() + " chatCount=" + chatCount + " hasNext=" + (!y_2.a0(nextCursor)));
                        // Paging continues only while the helper allows it, given a target of 5
                        // chat messages and a cap of 100 collected messages. Otherwise the
                        // collected set is delivered as it stands.
                        if (RoomHistoryReveal.canRevealMore(chatCount, collectedMessages.size(), !y_2.a0(nextCursor), 5, 100)) {
                            fetchHistoryPage(roomId, generation, options, nextCursor, collectedMessages, requestCursors);
                            return;
                        }
                        dispatchHistory(roomId, generation, collectedMessages);
                    }

                    @Override
                    public void onError(int code, String error) {
                        if (disposed.get()) {
                            return;
                        }
                        logWarn("historyMessages pageFailed room=" + roomId + " page=" + requestCursors.size() + " collected=" + collectedMessages.size() + " code=" + code + " message=" + (error == null ? "" : error));
                        // A failed page still delivers whatever was collected, so the room always
                        // gets a history completion.
                        dispatchHistory(roomId, generation, collectedMessages);
                    }

                    @Override
                    public void onSuccess(CursorResult<ChatMessage> value) {
                        // The client's success callback is forwarded to onPageSuccess, which
                        // ignores it after dispose.
                        onPageSuccess(value);
                    }
                });
            } catch (Throwable th) {
                logError("asyncFetchHistoryMessages throw room=" + roomId + " page=" + requestCursors.size(), th);
                dispatchHistory(roomId, generation, collectedMessages);
            }
        }

        // Sorts the collected history, keeps the latest chat messages and reveals them one by one on the main thread.
        public final void dispatchHistory(String roomId, long generation, List messages) {
            if (disposed.get()) {
                return;
            }
            MessageTimeComparator messageTimeComparator = new MessageTimeComparator();
            List recentMessages = x_2.p0(x_2.n0(messages, new HistoryOrderComparator(messageTimeComparator)), 100);
            logHistoryMessages(roomId, recentMessages);
            ArrayList chatMessages = new ArrayList();
            for (Object element : recentMessages) {
                if (isTextOrChatMessage((ChatMessage) element)) {
                    chatMessages.add(element);
                }
            }
            // At most 5 chat messages are revealed. The schedule is built for exactly this many
            // entries and indexed per message, so its delay list must be at least this long.
            List revealMessages = x_2.p0(chatMessages, 5);
            RoomHistoryRevealSchedule schedule = RoomHistoryReveal.buildRevealSchedule(revealMessages.size());
            int index = 0;
            for (Object element : revealMessages) {
                int nextIndex = index + 1;
                if (index < 0) {
                    p_2.u();
                }
                ChatMessage message = (ChatMessage) element;
                mainHandler.postDelayed(() -> {
                    // The disposed flag is read again when the delayed post runs, because shutdown
                    // may happen during the reveal delay.
                    if (!disposed.get()) {
                        emitRoomMessage(message, roomId, generation, true);
                    }
                }, ((Number) schedule.getMessageDelaysMs().get(index)).longValue());
                index = nextIndex;
            }
            // The completion is posted with its own delay after the reveals. publishRoomCount
            // repeats the room and generation check, so a completion from a room that was left is
            // dropped.
            mainHandler.postDelayed(() -> publishRoomCount(roomId, generation, revealMessages.size()), schedule.getCompletionDelayMs());
        }

        /**
         * This rule mirrors buildCustomEventMap's "chat" case and buildMessageMap's text case.
         * Messages counted here are the ones that can produce an emitted entry, so keep the two in
         * step.
         */
        public final boolean isTextOrChatMessage(ChatMessage message) {
            MessageBody body = message.getBody();
            if (body instanceof TextMessageBody) {
                String text = ((TextMessageBody) body).getMessage();
                return text != null && !y_2.a0(text);
            }
            if (!(body instanceof CustomMessageBody)) {
                return false;
            }
            if (!m6.l_2.a(((CustomMessageBody) body).event(), "chat")) {
                return false;
            }
            Map<String, String> params = ((CustomMessageBody) body).getParams();
            String content = parseJsonObject(params != null ? params.get("payload") : null).optString("content");
            m6.l_2.e(content, "optString(...)");
            return !y_2.a0(content);
        }

        public final void logHistoryMessages(String roomId, List messages) {
            if (!debugLogging) {
                return;
            }
            logDebug("historyMessages room=" + roomId + " fetched=" + messages.size() + " requested=100");
            int index = 0;
            for (Object obj : messages) {
                int nextIndex = index + 1;
                if (index < 0) {
                    p_2.u();
                }
                ChatMessage chatMessage = (ChatMessage) obj;
                MessageBody body = chatMessage.getBody();
                String description;
                if (body instanceof TextMessageBody) {
                    description = "text=" + safeString(((TextMessageBody) body).getMessage());
                } else if (body instanceof CustomMessageBody) {
                    description = "event=" + safeString(((CustomMessageBody) body).event()) + " params=" + safeString(((CustomMessageBody) body).getParams());
                } else {
                    String simpleName = body != null ? body.getClass().getSimpleName() : null;
                    if (simpleName == null) {
                        simpleName = "";
                    }
                    description = "body=" + simpleName;
                }
                String msgId = chatMessage.getMsgId();
                if (msgId == null) {
                    msgId = "";
                }
                String from = chatMessage.getFrom();
                if (from == null) {
                    from = "";
                }
                String to = chatMessage.getTo();
                if (to == null) {
                    to = "";
                }
                logDebug("historyMessage index=" + index + " id=" + msgId + " timestamp=" + chatMessage.getMsgTime() + " from=" + from + " to=" + to + " sdkType=" + chatMessage.getType() + ' ' + description + " attributes=" + safeString(chatMessage.ext()));
                index = nextIndex;
            }
        }
    }
}
