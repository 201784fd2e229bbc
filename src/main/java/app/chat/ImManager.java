/*
 * Connects the app to the Agora chat SDK and turns SDK callbacks into plain maps and state objects
 * for Kotlin-side sinks. ImSession owns the account and room state and drives the inner
 * ImSdkClient, which runs SDK calls through a task queue and forwards connection and room events
 * tagged with a listener generation. Live room messages pass room, generation and duplicate checks
 * in emitRoomMessage before RoomBoundDispatch hands them to messageSink, while one-to-one messages
 * go to presenceSink through publishMessage. When the session reports a joined room whose id or
 * generation differs from the last one seen, recent history is paged in and revealed on the main
 * thread. shutdown and logoutSession clear the sinks and dispose both the SDK client and the
 * session.
 */
package app.chat;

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

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImManager {
    /**
     * Value object that logoutSession delivers to its onComplete callback. equals, hashCode and
     * toString cover all three fields, so two results with the same flags and code compare equal.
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
            // Combines the fields with the usual 31 multiplier; for success=true, logoutCode=0,
            // stillLoggedIn=false this is (1231*31+0)*31+1237 = 1184228.
            return (((Boolean.hashCode(this.success) * 31) + Integer.hashCode(this.logoutCode)) * 31) + Boolean.hashCode(this.stillLoggedIn);
        }

        @Override
        public String toString() {
            return "ReplacementShutdownResult(success=" + this.success + ", logoutCode=" + this.logoutCode + ", stillLoggedIn=" + this.stillLoggedIn + ")";
        }
    }

    /**
     * Public view of an ImSession.Snapshot, built only by toRoomState. account and room carry
     * lowercased enum names and must be non-null; the ids, error code and error kind may be null
     * when the session has no such value.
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
            Intrinsics.checkNotNullParameter(account, "account");
            Intrinsics.checkNotNullParameter(room, "room");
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
            if (!Intrinsics.areEqual(this.account, state.account)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.room, state.room)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.userId, state.userId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.desiredRoomId, state.desiredRoomId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.joinedRoomId, state.joinedRoomId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.errorCode, state.errorCode)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.errorKind, state.errorKind)) {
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
            // Each nullable field adds 0 when null, so a state with only account and room set
            // hashes from those two plus the recoverable flag.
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
            // The printed label is State, not RoomState, which matters when searching logs.
            return "State(account=" + this.account + ", room=" + this.room + ", userId=" + this.userId + ", desiredRoomId=" + this.desiredRoomId + ", joinedRoomId=" + this.joinedRoomId + ", errorCode=" + this.errorCode + ", errorKind=" + this.errorKind + ", recoverable=" + this.recoverable + ")";
        }
    }

    public static volatile String initializedAppKey;
    /**
     * Gates logWarn, logDebug and every message or history dump; logError ignores it and always
     * writes.
     */
    public static volatile boolean debugLogging;
    public static final Object lock = new Object();

    /**
     * Receives room chat maps, custom-event maps and history-complete events, all routed through
     * messageBridge.
     */
    public volatile Function1<Map<String, Object>, Unit> messageSink;
    /**
     * Receives the maps built by publishMessage for one-to-one messages.
     */
    public volatile Function1<Map<String, Object>, Unit> presenceSink;
    /**
     * Invoked through credentialDispatcher when the SDK reports the token as expired or about to
     * expire.
     */
    public volatile Function0<Unit> credentialProvider;
    /**
     * Receives a fresh RoomState after each session state change.
     */
    public volatile Function1<RoomState, Unit> stateSink;
    public final Context appContext;
    public final Handler mainHandler;
    public final AtomicBoolean started;
    /**
     * True while messageListener is registered with the SDK chat manager; register and
     * removeListeners flip it with compareAndSet so the listener is added or removed at most once
     * per flip.
     */
    public final AtomicBoolean listenerAttached;
    /**
     * Set by shutdown so that a second shutdown call returns at once; logoutSession does not touch
     * it.
     */
    public final AtomicBoolean disposed;
    public final MessageIdCache dedupCache;
    /**
     * Remembers the last joined room and generation, so the state listener fetches history only
     * when one of them changes.
     */
    public final RoomGenerationTracker roomStateStore;
    public final RoomEventDispatcher mainDispatcher;
    public final RoomEventDispatcher credentialDispatcher;
    public final MessageListener messageListener;
    public final ImSdkClient connectionManager;
    public final RoomBoundDispatch messageBridge;
    public final SessionLogoutGuard sessionController;
    public final ImSession roomSession;

    public ImManager(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        this.appContext = appContext;
        Looper mainLooper = Looper.getMainLooper();

        // Every sink callback, the init call and each delayed history reveal run on this
        // main-looper handler.
        this.mainHandler = new Handler(mainLooper);
        this.started = new AtomicBoolean(false);
        this.listenerAttached = new AtomicBoolean(false);
        final ImManager owner = this;
        this.disposed = new AtomicBoolean(false);
        this.dedupCache = new MessageIdCache(512);
        this.roomStateStore = new RoomGenerationTracker();
        // Both dispatchers post their work to the main thread through mainHandler but keep
        // separate generations.
        this.mainDispatcher = new RoomEventDispatcher(r -> mainHandler.post(r));
        this.credentialDispatcher = new RoomEventDispatcher(r -> mainHandler.post(r));
        this.messageListener = new MessageListener() {
            @Override
            public void onCmdMessageReceived(List<ChatMessage> messages) {
                logMessages("onCmdMessageReceived", messages);
            }

            @Override
            public void onMessageReceived(List<ChatMessage> list) {
                // Null or empty batches return before any logging.
                if (list == null || list.isEmpty()) {
                    return;
                }
                logMessages("onMessageReceived", list);
                for (ChatMessage chatMessage : list) {
                    // Messages this client sent itself are skipped, so only incoming messages
                    // reach the sinks.
                    if (chatMessage.direct() != ChatMessage.Direct.SEND) {
                        ChatMessage.ChatType chatType = chatMessage.getChatType();
                        if (chatType == ChatMessage.ChatType.ChatRoom) {
                            // With no room id the id comes from the message; no generation, not history.
                            emitRoomMessage(chatMessage, null, null, false);
                        } else if (chatType == ChatMessage.ChatType.Chat) {
                            // One-to-one messages go to presenceSink through publishMessage rather
                            // than to messageSink.
                            publishMessage(chatMessage);
                        }
                    }
                }
            }
        };
        this.connectionManager = new ImSdkClient();
        // The supplier reads the session snapshot on each call, giving RoomBoundDispatch the
        // joined room id and generation current at that moment.
        this.messageBridge = new RoomBoundDispatch(this.mainDispatcher, () -> {
            ImSession.Snapshot currentRoom = owner.roomSession.getSnapshot();
            return new RoomBoundDispatch.RoomBinding(currentRoom.getJoinedRoomId(), currentRoom.getGeneration());
        });
        // Both wrappers read from connectionManager, so the logout guard sees the same SDK client
        // the rest of this class uses.
        LogoutCodeGetter logoutCodeGetter = new LogoutCodeGetter(this.connectionManager);
        LoggedInChecker loggedInChecker = new LoggedInChecker(this.connectionManager);
        // One daemon thread backs the replacement logout, so it neither blocks the main thread nor
        // keeps the process alive; the last argument to SessionLogoutGuard posts its results back
        // onto the main thread.
        ExecutorService logoutExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "live-im-replacement-logout");
            thread.setDaemon(true);
            return thread;
        });
        Intrinsics.checkNotNullExpressionValue(logoutExecutor, "newSingleThreadExecutor(...)");
        this.sessionController = new SessionLogoutGuard(logoutCodeGetter, loggedInChecker, logoutExecutor, r -> mainHandler.post(r));
        ImSession session = new ImSession(
                this.connectionManager,
                new LogRelay(this)
        );
        // The Boolean is true for an expired token and false for one about to expire; both cases
        // request new credentials and only the log line differs.
        session.setTokenExpiryListener(value -> {
            boolean expired = value;
            owner.logDebug(expired ? "token expired; requesting fresh credentials" : "token will expire");
            // Credential requests use credentialDispatcher. Setting or clearing sinks advances
            // mainDispatcher only, so those changes leave pending credential requests alone.
            credentialDispatcher.dispatch(
                    credentialProvider, RunAction.INSTANCE
            );
            return Unit.INSTANCE;
        });
        // Terminal logouts are only logged here; no sink is called from this listener.
        session.setTerminalLogoutListener(value -> {
            int code = value;
            logError("terminal IM logout code=" + code, null);
            return Unit.INSTANCE;
        });
        // History is fetched only while the room is JOINED and roomStateStore reports a new room
        // id or generation; a second JOINED snapshot for the same room at the same generation does
        // not refetch.
        session.setStateListener(currentRoom -> {
            if (currentRoom.getRoomPhase() == ImSession.RoomPhase.JOINED) {
                String joinedRoomId = currentRoom.getJoinedRoomId();
                if (joinedRoomId != null && roomStateStore.updateRoomIfChanged(joinedRoomId, currentRoom.getGeneration())) {
                    connectionManager.fetchHistory(joinedRoomId, currentRoom.getGeneration());
                }
            }
            // Every state change, joined or not, is converted and sent to stateSink.
            RoomState roomSnapshot = owner.toRoomState(currentRoom);
            mainDispatcher.dispatch(stateSink, new ListenerDispatch(roomSnapshot));
            return Unit.INSTANCE;
        });
        this.roomSession = session;
    }

    public void logWarn(String message) {
        if (debugLogging) {
            Log.w("ImManager", message);
        }
    }

    /**
     * Only the throwable's class name is appended, never its message or stack, and the line is
     * written even when debugLogging is off.
     */
    public void logError(String message, Throwable th) {
        String simpleName = th != null ? th.getClass().getSimpleName() : null;
        Log.e("ImManager", simpleName != null ? message + " throwableClass=" + simpleName : message);
    }

    /**
     * Writes at info level, not debug, and only when debugLogging is on.
     */
    public void logDebug(String message) {
        if (debugLogging) {
            Log.i("ImManager", message);
        }
    }

    public final void setReconnectEnabled(boolean enabled) {
        this.roomSession.setReconnectEnabled(enabled);
    }

    /**
     * Swaps the provider and advances credentialDispatcher only, unlike the three sink setters
     * below, which advance mainDispatcher.
     */
    public final void setCredentialProvider(Function0<Unit> provider) {
        this.credentialProvider = provider;
        this.credentialDispatcher.advanceGeneration();
    }

    public final void setPresenceSink(Function1<Map<String, Object>, Unit> sink) {
        this.presenceSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    public final void setMessageSink(Function1<Map<String, Object>, Unit> sink) {
        this.messageSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    public final void setStateSink(Function1<RoomState, Unit> sink) {
        this.stateSink = sink;
        this.mainDispatcher.advanceGeneration();
    }

    /**
     * Clears the three sinks but keeps credentialProvider; clearAll clears that as well.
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

    /**
     * Blank app key, user id or token is rejected with a warning before anything reaches the
     * session.
     */
    public final void connect(String appKey, String userId, String token) {
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        if (StringsKt.isBlank(appKey) || StringsKt.isBlank(userId) || StringsKt.isBlank(token)) {
            this.logWarn("connect skipped — missing credentials");
            return;
        }
        this.roomSession.connect(new ImSession.Credentials(appKey, userId, token));
    }

    /**
     * Same blank check as connect but without a warning; the delay itself is handled by the
     * session.
     */
    public final void connectDelayed(String appKey, String userId, String token, long delayMs) {
        Intrinsics.checkNotNullParameter(appKey, "appKey");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(token, "token");
        if (StringsKt.isBlank(appKey) || StringsKt.isBlank(userId) || StringsKt.isBlank(token)) {
            return;
        }
        this.roomSession.connectDelayed(new ImSession.Credentials(appKey, userId, token), delayMs);
    }

    /**
     * A blank token is ignored, so the session keeps its current one.
     */
    public final void updateToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        if (StringsKt.isBlank(token)) {
            return;
        }
        this.roomSession.updateToken(token);
    }

    /**
     * A blank room id is ignored; the generation is passed through unchanged for the session to
     * compare.
     */
    public final void switchRoom(String roomId, long generation) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        if (StringsKt.isBlank(roomId)) {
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

    /**
     * Returns the user id only while the account state is CONNECTED; in any other state the result
     * is null even if the snapshot holds a user id.
     */
    public final String getConnectedUserId() {
        ImSession.Snapshot snapshot = this.roomSession.getSnapshot();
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
        this.credentialDispatcher.advanceGeneration();
    }

    /**
     * The compareAndSet makes this run once. Sinks and provider are cleared first, then the SDK
     * client drops its listeners and closes its task queue, the session is disposed, and any
     * pending replacement logout is cancelled.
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
     * Tears down like shutdown but leaves rooms first and finishes with an asynchronous SDK
     * logout; it does not set disposed, so a later shutdown still runs its own teardown.
     */
    public final void logoutSession(Function1<ReplacementShutdownResult, Unit> onComplete) {
        Intrinsics.checkNotNullParameter(onComplete, "onComplete");
        this.clearAll();
        ImSession.Snapshot snapshot = this.roomSession.getSnapshot();
        // Leaves the joined and the desired room when each is non-null; leave requests go through
        // the task queue, so they are issued before dispose closes it.
        Iterable<String> roomIds = ArraysKt.filterNotNull(new String[]{snapshot.getJoinedRoomId(), snapshot.getDesiredRoomId()});
        for (String roomId : roomIds) {
            this.connectionManager.leaveRoom(roomId);
        }
        this.connectionManager.dispose();
        this.roomSession.dispose();
        // The asynchronous logout result reaches onComplete as a ReplacementShutdownResult through
        // OutcomeMapper.
        this.sessionController.logoutAsync(new OutcomeMapper(onComplete));
    }

    /**
     * Sends the history-complete event only if the session is still JOINED to this room at this
     * generation, so a count from a room the user has left or from an earlier join is not
     * published.
     */
    public final void publishRoomCount(String roomId, long generation, int count) {
        ImSession.Snapshot currentRoom = this.roomSession.getSnapshot();
        if (currentRoom.getRoomPhase() != ImSession.RoomPhase.JOINED || !Intrinsics.areEqual(currentRoom.getJoinedRoomId(), roomId) || currentRoom.getGeneration() != generation) {
            return;
        }
        Function1<Map<String, Object>, Unit> sink = this.messageSink;
        if (sink != null) {
            this.messageBridge.dispatchForRoom(roomId, generation, sink, RoomHistoryReveal.historyCompleteEvent(roomId, generation, count));
        }
    }

    /**
     * Shared by live and history paths. Live messages pass null roomId and generation, so the room
     * is read from the message and only the room match and dedup apply; history passes both, skips
     * dedup, and is dropped once the session generation has moved on.
     */
    public final void emitRoomMessage(ChatMessage message, String roomId, Long generation, boolean isHistory) {
        // The room id falls back from the recipient to the conversation id; with neither, the
        // message is dropped silently.
        if (roomId == null) {
            String target = message.getTo();
            if (target == null) {
                target = message.conversationId();
            }
            roomId = target;
            if (roomId == null) {
                return;
            }
        }
        ImSession.Snapshot currentRoom = this.roomSession.getSnapshot();
        String joinedRoomId = currentRoom.getJoinedRoomId();
        if (joinedRoomId == null) {
            this.logDebug("drop chat-room message no-active-room=true");
            return;
        }
        if (!Intrinsics.areEqual(joinedRoomId, roomId)) {
            this.logDebug("drop chat-room message room-mismatch=true");
            return;
        }
        // Only history supplies a generation; for example history fetched at generation 4 is
        // dropped if the session is now at generation 5.
        if (generation != null && currentRoom.getGeneration() != generation.longValue()) {
            this.logDebug("drop chat-room history stale-generation=true");
            return;
        }
        // Only live messages are deduplicated, keyed by room and message id, because history is
        // filtered by generation instead.
        if (!isHistory) {
            String msgId = message.getMsgId();
            if (msgId == null) {
                msgId = "";
            }
            if (!this.dedupCache.isNewMessage(roomId, msgId)) {
                this.logDebug("drop chat-room message duplicate-id=true");
                return;
            }
        }
        // Bodies other than text or custom, blank text and unknown or empty custom events come
        // back as null and are dropped here.
        Map<String, Object> messageMap = this.buildMessageMap(message);
        if (messageMap == null) {
            return;
        }
        // The built map is copied before the routing fields are added, keeping the builder's keys
        // first in iteration order.
        LinkedHashMap linkedHashMap = new LinkedHashMap(messageMap);
        linkedHashMap.put("channelId", roomId);
        linkedHashMap.put("messageId", message.getMsgId());
        // isMine compares the sender with the session's user id.
        linkedHashMap.put("isMine", Intrinsics.areEqual(message.getFrom(), currentRoom.getUserId()));
        linkedHashMap.put("isHistory", Boolean.valueOf(isHistory));
        // Dispatched with the session's current generation rather than the generation passed in.
        this.messageBridge.dispatchForRoom(roomId, currentRoom.getGeneration(), this.messageSink, linkedHashMap);
    }

    /**
     * Maps a one-to-one message to a flat map for presenceSink. The content comes from a text
     * body, from an image URL, or from the ext attributes.
     */
    public final void publishMessage(ChatMessage message) {
        String str;
        Map map = message.ext();
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        MessageBody body = message.getBody();
        // msg_type takes precedence over msgType when both ext keys are present.
        Object msgTypeValue = map.get("msg_type");
        if (msgTypeValue == null) {
            msgTypeValue = map.get("msgType");
        }
        int msgType;
        // A numeric value is used directly; a string such as "3" parses to 3, while an unparseable
        // string becomes 1; with no value at all, a text body gives 1 and any other body 2.
        if (msgTypeValue instanceof Number) {
            msgType = ((Number) msgTypeValue).intValue();
        } else if (msgTypeValue instanceof String) {
            Integer parsed = StringsKt.toIntOrNull((String) msgTypeValue);
            msgType = parsed != null ? parsed.intValue() : 1;
        } else {
            msgType = body instanceof TextMessageBody ? 1 : 2;
        }
        if (body instanceof TextMessageBody) {
            String text = ((TextMessageBody) body).getMessage();
            str = text != null ? StringsKt.trim(text).toString() : null;
            if (str == null) {
                str = "";
            }
        } else if (body instanceof ImageMessageBody) {
            ImageMessageBody imageMessageBody = (ImageMessageBody) body;
            String remoteUrl = imageMessageBody.getRemoteUrl();
            String imageUrl = remoteUrl != null ? StringsKt.trim(remoteUrl).toString() : null;
            if (imageUrl == null) {
                imageUrl = "";
            }
            if (StringsKt.isBlank(imageUrl)) {
                String thumbnailUrl = imageMessageBody.getThumbnailUrl();
                if (thumbnailUrl != null) {
                    Intrinsics.checkNotNull(thumbnailUrl);
                    str = StringsKt.trim(thumbnailUrl).toString();
                } else {
                    str = null;
                }
                imageUrl = str == null ? "" : str;
            }
            str = StringsKt.isBlank(imageUrl) ? extractContent(map) : imageUrl;
        } else {
            str = extractContent(map);
        }
        // Logs only presence flags and the sorted ext key names for images, not the URLs or
        // values.
        if (message.getBody() instanceof ImageMessageBody) {
            ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
            String remoteUrl = imageBody.getRemoteUrl();
            String thumbnailUrl = imageBody.getThumbnailUrl();
            this.logDebug("private image mapped id=" + message.getMsgId() + " contentPresent=" + (!StringsKt.isBlank(str)) + " remoteUrlPresent=" + (!(remoteUrl == null || StringsKt.isBlank(remoteUrl))) + " thumbnailUrlPresent=" + (!(thumbnailUrl == null || StringsKt.isBlank(thumbnailUrl))) + " extKeys=" + CollectionsKt.sorted(map.keySet()));
        }
        String from = message.getFrom();
        if (from == null) {
            from = "";
        }
        Pair idPair = TuplesKt.to("id", message.getMsgId());
        Pair fromPair = TuplesKt.to("fromUserId", from);
        String to = message.getTo();
        if (to == null) {
            to = "";
        }
        // createdAt is the SDK message time, and isMine compares the sender with the session user
        // id, read fresh from the snapshot.
        Map messageMap = MapsKt.mapOf(idPair, fromPair, TuplesKt.to("toUserId", to), TuplesKt.to("content", str), TuplesKt.to("msgType", msgType), TuplesKt.to("isMine", Intrinsics.areEqual(from, this.roomSession.getSnapshot().getUserId())), TuplesKt.to("createdAt", message.getMsgTime()));
        // Dispatched through mainDispatcher to presenceSink, so the call itself runs on the main
        // thread.
        this.mainDispatcher.dispatch(this.presenceSink, new MapConsumer(messageMap));
    }

    /**
     * Builds the sink map for a room message: custom bodies go to buildCustomEventMap, text bodies
     * become a chat event, and anything else, or text that is empty after trimming, returns null.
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
            text = StringsKt.trim(text).toString();
        }
        if (text == null) {
            text = "";
        }
        if (text.length() == 0) {
            return null;
        }
        // The nickname attribute wins when non-blank, then the sender id, then a fixed default
        // label when the sender is null.
        String stringAttribute = message.getStringAttribute("nickname", "");
        if (StringsKt.isBlank(stringAttribute)) {
            stringAttribute = message.getFrom();
            if (stringAttribute == null) {
                stringAttribute = "用户";
            } else {
                Intrinsics.checkNotNull(stringAttribute);
            }
        }
        return MapsKt.mapOf(TuplesKt.to("customEvent", "chat"), TuplesKt.to("type", "chat"), TuplesKt.to("nickname", stringAttribute), TuplesKt.to("content", text));
    }

    /**
     * Returns the first non-blank trimmed value among the content, url and image_url keys; for
     * example {content: " ", url: " a "} yields "a", and a map with none of them yields the empty
     * string.
     */
    public final String extractContent(Map map) {
        String string;
        Object obj = map.get("content");
        String str = null;
        String trimmed = (obj == null || (string = obj.toString()) == null) ? null : StringsKt.trim(string).toString();
        String content = trimmed == null ? "" : trimmed;
        if (StringsKt.isBlank(content)) {
            Object obj2 = map.get("url");
            String string2 = obj2 != null ? obj2.toString() : null;
            trimmed = string2 != null ? StringsKt.trim(string2).toString() : null;
            content = trimmed == null ? "" : trimmed;
        }
        if (StringsKt.isBlank(content)) {
            Object obj3 = map.get("image_url");
            String string3 = obj3 != null ? obj3.toString() : null;
            if (string3 != null) {
                str = StringsKt.trim(string3).toString();
            }
            return str == null ? "" : str;
        }
        return content;
    }

    /**
     * Turns a custom room event into a sink map, or null when the event name is blank, chat
     * content is empty or the event is not one of the handled names. Most fields come from a JSON
     * payload string stored under the payload param.
     */
    public final Map buildCustomEventMap(ChatMessage message, CustomMessageBody body) {
        String trimmedContent;
        String event = body.event();
        if (event == null) {
            event = "";
        }
        if (StringsKt.isBlank(event)) {
            return null;
        }
        Map params = body.getParams();
        if (params == null) {
            params = MapsKt.emptyMap();
        }
        final Map payloadParams = params;
        // A missing, blank or invalid payload yields an empty JSONObject, so every opt lookup
        // below returns null and every optString returns an empty string instead of throwing.
        JSONObject payload = parseJsonObject((String) params.get("payload"));
        // Nickname fallback order: payload nickname, then the fixed label followed by the payload
        // uid (uid 42 gives the label then 42), then the sender id, then the label alone.
        String nickname = payload.optString("nickname");
        if (StringsKt.isBlank(nickname)) {
            Object uid = payload.opt("uid");
            if (uid != null) {
                nickname = "用户" + uid;
            } else {
                nickname = message.getFrom();
                if (nickname == null) {
                    nickname = "用户";
                } else {
                    Intrinsics.checkNotNull(nickname);
                }
            }
        }
        // Several fields are written under both snake_case and camelCase keys with the same value.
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
        Intrinsics.checkNotNull(avatar);
        // A blank avatar is stored as null rather than as an empty string.
        linkedHashMap.put("avatar", StringsKt.isBlank(avatar) ? null : avatar);
        linkedHashMap.put("level", payload.opt("level"));
        // guard_type is preferred over guardType; both output keys then hold the same value.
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
        // The room id prefers the params entry and falls back to the payload.
        Object roomId = (String) params.get("room_id");
        if (roomId == null) {
            roomId = payload.opt("room_id");
        }
        linkedHashMap.put("room_id", roomId);
        // Each case adds its own fields and returns the map; chat with blank content and any
        // unknown event return null instead.
        switch (event) {
            case "chat":
                String chatContent = payload.optString("content");
                Intrinsics.checkNotNullExpressionValue(chatContent, "optString(...)");
                trimmedContent = StringsKt.trim(chatContent).toString();
                if (trimmedContent.length() == 0) {
                    return null;
                }
                linkedHashMap.put("content", trimmedContent);
                return linkedHashMap;
            case "gift":
                linkedHashMap.put("gift_id", payload.opt("gift_id"));
                // Gift fields are looked up under several alternative keys; the first non-blank value wins.
                Iterator giftNames = SequencesKt.map(CollectionsKt.asSequence(CollectionsKt.listOf("gift_name", "giftName")), new JsonStringGetter(payload)).iterator();
                Object next = null;
                while (giftNames.hasNext()) {
                    String candidate = (String) giftNames.next();
                    Intrinsics.checkNotNull(candidate);
                    if (!StringsKt.isBlank(candidate)) {
                        next = candidate;
                        break;
                    }
                }
                String giftName = next != null ? (String) next : "";
                if (StringsKt.isBlank(giftName)) {
                    // The same two keys are then tried on the raw params map, so a gift name sent
                    // outside the payload is still found.
                    Iterator paramGiftNames = SequencesKt.map(CollectionsKt.asSequence(CollectionsKt.listOf("gift_name", "giftName")), new MapStringGetter(payloadParams)).iterator();
                    Object next2 = null;
                    while (paramGiftNames.hasNext()) {
                        String candidate = (String) paramGiftNames.next();
                        if (!StringsKt.isBlank(candidate)) {
                            next2 = candidate;
                            break;
                        }
                    }
                    giftName = next2 != null ? (String) next2 : "";
                }
                linkedHashMap.put("gift_name", giftName);
                linkedHashMap.put("giftName", giftName);
                Integer giftCount = toInteger(payload.opt("count"));
                // A missing or unparseable count defaults to 1; for example "3" gives 3 and "x"
                // gives 1.
                linkedHashMap.put("count", giftCount != null ? giftCount.intValue() : 1);
                linkedHashMap.put("full_screen", Boolean.valueOf(payload.optBoolean("full_screen")));
                // The icon is the first non-blank of gift_icon, icon and icon_url, or the empty
                // string.
                Iterator giftIcons = SequencesKt.map(CollectionsKt.asSequence(CollectionsKt.listOf("gift_icon", "icon", "icon_url")), new JsonStringGetter(payload)).iterator();
                Object next3 = null;
                while (giftIcons.hasNext()) {
                    String candidate = (String) giftIcons.next();
                    Intrinsics.checkNotNull(candidate);
                    if (!StringsKt.isBlank(candidate)) {
                        next3 = candidate;
                        break;
                    }
                }
                String giftIcon = next3 != null ? (String) next3 : "";
                linkedHashMap.put("gift_icon", giftIcon);
                String animationUrl = "";
                // Checked in this order, so svga_url wins over mp4_url when both are set.
                Iterator animationUrls = SequencesKt.map(CollectionsKt.asSequence(CollectionsKt.listOf("svga_url", "mp4_url", "vap_url", "animation_url", "effect_url", "url")), new JsonStringGetter(payload)).iterator();
                while (animationUrls.hasNext()) {
                    String candidate = (String) animationUrls.next();
                    Intrinsics.checkNotNull(candidate);
                    if (!StringsKt.isBlank(candidate)) {
                        animationUrl = candidate;
                        break;
                    }
                }
                linkedHashMap.put("animationUrl", animationUrl);
                linkedHashMap.put("content", "送出");
                return linkedHashMap;
            case "mute":
                // The uid is normalised to a Long when possible, "12" becoming 12L; otherwise the
                // raw value, possibly null, is kept.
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
                // The payload key is renewed while the output key is renew; a missing flag reads
                // as false.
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
                // Like count defaults to 1 when absent or unparseable.
                linkedHashMap.put("count", likeCount != null ? likeCount.intValue() : 1);
                return linkedHashMap;
            case "program":
                String programName = payload.optString("name");
                // program_name falls back to a fixed label when blank, while name keeps the raw,
                // possibly empty, value.
                linkedHashMap.put("program_name", StringsKt.isBlank(programName) ? "节目" : programName);
                linkedHashMap.put("name", programName);
                linkedHashMap.put("program_id", payload.opt("program_id"));
                Integer integer = toInteger(payload.opt("duration"));
                // Duration comes from duration, then duration_sec, then 5; for example
                // {duration_sec: "8"} gives 8.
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
                // Buyer avatars become a list of non-blank trimmed strings, or an empty list if
                // the value is not a JSON array.
                linkedHashMap.put("buyer_avatars", toStringList(payload.opt("buyer_avatars")));
                String ticketContent = payload.optString("content");
                // A blank content falls back to a fixed label.
                if (StringsKt.isBlank(ticketContent)) {
                    ticketContent = "购买了门票";
                }
                linkedHashMap.put("content", ticketContent);
                return linkedHashMap;
            case "exp":
                linkedHashMap.put("exp", payload.opt("exp"));
                return linkedHashMap;
            default:
                logDebug("unknown custom event skipped=true");
                return null;
        }
    }

    /**
     * Skips null, JSON null and blank entries and trims the rest; [" a ", null, ""] yields ["a"],
     * and any non-array input yields an empty list.
     */
    public final List toStringList(Object obj) {
        JSONArray jsonArray = obj instanceof JSONArray ? (JSONArray) obj : null;
        if (jsonArray == null) {
            return CollectionsKt.emptyList();
        }
        Iterable indices = RangesKt.until(0, jsonArray.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            Object element = jsonArray.opt(((IntIterator) it).nextInt());
            String string = (element == null || Intrinsics.areEqual(element, JSONObject.NULL)) ? null : element.toString();
            String str = string != null ? StringsKt.trim(string).toString() : null;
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
     * Longs and doubles are narrowed through intValue, so 3.9 gives 3 and values outside int range
     * keep only their low 32 bits; strings are trimmed then parsed, so " 7 " gives 7 and "7.5"
     * gives null.
     */
    public final Integer toInteger(Object obj) {
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        if (obj instanceof Number) {
            return Integer.valueOf(((Number) obj).intValue());
        }
        if (obj instanceof String) {
            return StringsKt.toIntOrNull(StringsKt.trim((String) obj).toString());
        }
        return null;
    }

    /**
     * Integers are widened and other numbers converted with longValue, so 2.9 gives 2; strings are
     * trimmed then parsed, so " 42 " gives 42 and "4.2" gives null.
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
            return StringsKt.toLongOrNull(StringsKt.trim((String) obj).toString());
        }
        return null;
    }

    /**
     * Never throws: null, blank or invalid input all yield an empty object.
     */
    public final JSONObject parseJsonObject(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(str);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Dumps each SDK message when debugLogging is on; room messages additionally log their text,
     * event, params and ext through logLongText.
     */
    public final void logMessages(String label, List list) {
        if (!debugLogging) {
            return;
        }
        logDebug(label + " count=" + (list != null ? list.size() : 0));
        Iterable messages = list;
        if (list == null) {
            messages = CollectionsKt.emptyList();
        }
        for (Object obj : messages) {
            ChatMessage chatMessage = (ChatMessage) obj;
            MessageBody body = chatMessage.getBody();
            logDebug(label + " id=" + chatMessage.getMsgId() + " chatType=" + chatMessage.getChatType() + " direction=" + chatMessage.direct() + " type=" + chatMessage.getType() + " body=" + (body != null ? body.getClass().getSimpleName() : null) + " from=" + chatMessage.getFrom() + " to=" + chatMessage.getTo());
            if (chatMessage.getChatType() == ChatMessage.ChatType.ChatRoom) {
                String prefix = label + " id=" + chatMessage.getMsgId();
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
        // Line breaks are replaced with spaces before chunking; a 1700-character value logs as
        // parts 1/3, 2/3 and 3/3 of 800, 800 and 100 characters.
        List chunks = StringsKt.chunked(StringsKt.replace(StringsKt.replace(text, '\n', ' ', false), '\r', ' ', false), 800);
        // An empty value yields no chunks, so one empty part is logged to keep the label visible.
        if (chunks.isEmpty()) {
            chunks = CollectionsKt.listOf("");
        }
        int size = chunks.size();
        int index = 0;
        for (Object chunk : chunks) {
            int part = index + 1;
            logDebug(str + " " + label + " part=" + part + "/" + size + " value=" + chunk);
            index = part;
        }
    }

    /**
     * Enum names are lowercased with Locale.ROOT, so CONNECTED becomes connected regardless of
     * device locale; a null error kind stays null.
     */
    public final RoomState toRoomState(ImSession.Snapshot snapshot) {
        String account = snapshot.getAccountState().name().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(account, "toLowerCase(...)");
        String room = snapshot.getRoomPhase().name().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(room, "toLowerCase(...)");
        String userId = snapshot.getUserId();
        String desiredRoomId = snapshot.getDesiredRoomId();
        String joinedRoomId = snapshot.getJoinedRoomId();
        Integer errorCode = snapshot.getErrorCode();
        ImSession.ErrorKind errorKind = snapshot.getErrorKind();
        String errorKindName = errorKind != null && errorKind.name() != null ? errorKind.name().toLowerCase(Locale.ROOT) : null;
        if (errorKindName != null) {
            Intrinsics.checkNotNullExpressionValue(errorKindName, "toLowerCase(...)");
        }
        return new RoomState(account, room, userId, desiredRoomId, joinedRoomId, errorCode, errorKindName, snapshot.getRecoverable());
    }

    /**
     * Implements the session's SDK bridge. SDK calls run through taskQueue, and where runIfActive
     * returns null the call is treated as not run and the result callback gets -1 with no message.
     * The generation field tags each registered listener pair so callbacks from replaced or
     * removed listeners are dropped.
     */
    public final class ImSdkClient implements ImSession.SdkBridge {
        /**
         * Bumped by register and removeListeners; each listener compares the value it captured
         * against this.
         */
        public volatile long generation;
        public ConnectionListener connectionListener;
        public ChatRoomChangeListener chatRoomListener;
        public final AtomicBoolean disposed = new AtomicBoolean(false);
        /**
         * Closed by dispose; after that, the callers below treat a null result from runIfActive as
         * a skipped call.
         */
        public final ExclusiveSection taskQueue = new ExclusiveSection(null, null);

        @Override
        public void register(ImSession.ClientListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            // The new generation turns every earlier listener's callbacks into no-ops, even while
            // still attached to the SDK.
            generation += 1L;
            long currentGeneration = generation;
            ConnectionListener newConnectionListener = createConnectionListener(listener, currentGeneration);
            ChatRoomChangeListener newChatRoomListener = createChatRoomListener(listener, currentGeneration);
            connectionListener = newConnectionListener;
            chatRoomListener = newChatRoomListener;
            ChatClient chatClient = ChatClient.getInstance();
            chatClient.addConnectionListener(newConnectionListener);
            chatClient.chatroomManager().addChatRoomChangeListener(newChatRoomListener);
            // The shared message listener is added only on the first register after it was last
            // removed.
            if (listenerAttached.compareAndSet(false, true)) {
                chatClient.chatManager().addMessageListener(messageListener);
            }
        }

        @Override
        public void release() {
            removeListeners();
        }

        /**
         * disposed is set first so in-flight listener and history callbacks stop, then the queue
         * is closed and listeners are removed.
         */
        public final void dispose() {
            disposed.set(true);
            taskQueue.close();
            removeListeners();
        }

        @Override
        public void renewToken(String token, ImSession.ResultCallback callback) {
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(callback, "callback");
            // If the queue did not run the action, the caller still gets a result: -1 with no
            // message.
            if (taskQueue.runIfActive(new RenewTokenAction(token, this, callback, ImManager.this)) == null) {
                callback.onResult(-1, null);
            }
        }

        @Override
        public void loginWithCredentials(String userId, String token, ImSession.ResultCallback callback) {
            Intrinsics.checkNotNullParameter(userId, "userId");
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(callback, "callback");
            Object queued = this.taskQueue.runIfActive(() -> {
                try {
                    String currentUser;
                    try {
                        currentUser = ChatClient.getInstance().getCurrentUser();
                    } catch (Throwable th) {
                        currentUser = null;
                    }
                    // A previous session must be closed before logging in again.
                    if (currentUser != null && !StringsKt.isBlank(currentUser)) {
                        ChatClient.getInstance().logout(false);
                    }
                    // The SDK callback is wrapped in a CallbackAdapter around the session's
                    // callback.
                    ChatClient.getInstance().loginWithToken(userId, token, newCallbackWrapper(callback));
                } catch (Throwable th) {
                    logError("loginWithToken throw", th);
                    callback.onResult(-1, th.getMessage());
                }
                return Unit.INSTANCE;
            });
            // A skipped call reports -1 so the session is not left waiting.
            if (queued == null) {
                callback.onResult(-1, null);
            }
        }

        @Override
        public void logout() {
            // Fire-and-forget: SDK errors are swallowed and no result is reported.
            this.taskQueue.runIfActive(() -> {
                try {
                    ChatClient.getInstance().logout(false);
                } catch (Throwable th) {
                }
                return Unit.INSTANCE;
            });
        }

        /**
         * Uses runExclusive rather than runIfActive and returns the action's numeric result as an
         * int.
         */
        public final int logoutBlocking() {
            return ((Number) taskQueue.runExclusive(ChatLogoutAction.INSTANCE)).intValue();
        }

        @Override
        public void leaveRoom(String roomId) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            // Failures are logged only; no callback reports the outcome of a leave.
            this.taskQueue.runIfActive(() -> {
                try {
                    ChatClient.getInstance().chatroomManager().leaveChatRoom(roomId);
                } catch (Throwable failure) {
                    logError("leaveChatRoom failed", failure);
                }
                return Unit.INSTANCE;
            });
        }

        @Override
        public void joinRoom(String roomId, ImSession.ResultCallback callback) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Intrinsics.checkNotNullParameter(callback, "callback");
            // A skipped join reports -1 so the session can react.
            if (this.taskQueue.runIfActive(new JoinChatRoomAction(roomId, ImManager.this, callback)) == null) {
                callback.onResult(-1, null);
            }
        }

        @Override
        public void initClient(String appKey, ImSession.ResultCallback callback) {
            Intrinsics.checkNotNullParameter(appKey, "appKey");
            Intrinsics.checkNotNullParameter(callback, "callback");
            // Initialisation runs on the main thread: immediately when already there, otherwise
            // posted; the disposed check runs at execution time, so a dispose between post and run
            // skips the init without calling back.
            Runnable runnable = () -> {
                if (!this.disposed.get() && this.taskQueue.runIfActive(new InitClientAction(appKey, callback, ImManager.this)) == null) {
                    callback.onResult(-1, null);
                }
            };
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                runnable.run();
                return;
            }
            mainHandler.post(runnable);
        }

        @Override
        public boolean isLoggedInAs(String userId) {
            Intrinsics.checkNotNullParameter(userId, "userId");
            ChatClient chatClient = ChatClient.getInstance();
            try {
                return Intrinsics.areEqual(chatClient.getCurrentUser(), userId) && chatClient.isConnected();
            } catch (Throwable th) {
                return false;
            }
        }

        /**
         * True if the SDK remembers an earlier login or currently reports a non-blank user.
         */
        public final boolean hasLoggedInSession() {
            ChatClient chatClient = ChatClient.getInstance();
            if (!chatClient.isLoggedInBefore()) {
                String currentUser = chatClient.getCurrentUser();
                if (currentUser == null || StringsKt.isBlank(currentUser)) {
                    return false;
                }
            }
            return true;
        }

        public final CallbackAdapter newCallbackWrapper(ImSession.ResultCallback callback) {
            return new CallbackAdapter(callback);
        }

        /**
         * Flattens line breaks and keeps at most 2500 characters; null becomes the empty string.
         */
        public final String safeString(Object obj) {
            String string = obj != null ? obj.toString() : null;
            if (string == null) {
                string = "";
            }
            return StringsKt.take(StringsKt.replace(StringsKt.replace(string, '\n', ' ', false), '\r', ' ', false), 2500);
        }

        /**
         * Bumping generation first drops any callbacks still in flight from the old listeners.
         * Removal errors are swallowed so every step still runs.
         */
        public final void removeListeners() {
            this.generation += 1L;
            ChatClient chatClient = ChatClient.getInstance();
            ConnectionListener currentConnectionListener = this.connectionListener;
            if (currentConnectionListener != null) {
                try {
                    chatClient.removeConnectionListener(currentConnectionListener);
                } catch (Throwable th) {
                }
            }
            ChatRoomChangeListener currentChatRoomListener = this.chatRoomListener;
            if (currentChatRoomListener != null) {
                try {
                    chatClient.chatroomManager().removeChatRoomListener(currentChatRoomListener);
                } catch (Throwable th2) {
                }
            }
            if (listenerAttached.compareAndSet(true, false)) {
                try {
                    chatClient.chatManager().removeMessageListener(messageListener);
                } catch (Throwable th3) {
                }
            }
            this.connectionListener = null;
            this.chatRoomListener = null;
        }

        /**
         * Each connection callback goes through runIfCurrent, which checks both disposal and the
         * captured generation before forwarding to the session listener.
         */
        public final ConnectionListener createConnectionListener(final ImSession.ClientListener listener, final long gen) {
            return new ConnectionListener() {
                // Ignores events from listeners that were replaced or disposed.
                public final void runIfCurrent(Function0 block) {
                    if (disposed.get() || gen != generation) {
                        return;
                    }
                    block.invoke();
                }

                @Override
                public void onConnected() {
                    runIfCurrent(new ConnectedCallbackRef(listener));
                }

                @Override
                public void onDisconnected(int errorCode) {
                    runIfCurrent(new DisconnectedAction(listener, errorCode));
                }

                @Override
                public void onLogout(int errorCode, String info) {
                    runIfCurrent(new LogoutNotifyAction(listener, errorCode));
                }

                @Override
                public void onTokenExpired() {
                    runIfCurrent(new TokenExpiredRef(listener));
                }

                @Override
                public void onTokenWillExpire() {
                    runIfCurrent(new TokenWillExpireRef(listener));
                }
            };
        }

        /**
         * Only room destruction and removal from the room are forwarded to the session; the other
         * callbacks merely check their parameters.
         */
        public final ChatRoomChangeListener createChatRoomListener(final ImSession.ClientListener listener, final long gen) {
            return new ChatRoomChangeListener() {
                public final void runIfCurrent(Function0 block) {
                    if (disposed.get() || gen != generation) {
                        return;
                    }
                    block.invoke();
                }

                @Override
                public void onAdminAdded(String chatRoomId, String admin) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(admin, "admin");
                }

                @Override
                public void onAdminRemoved(String chatRoomId, String admin) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(admin, "admin");
                }

                @Override
                public void onAllMemberMuteStateChanged(String chatRoomId, boolean isAllMuted) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                }

                @Override
                public void onAnnouncementChanged(String chatRoomId, String announcement) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(announcement, "announcement");
                }

                @Override
                public void onChatRoomDestroyed(String roomId, String roomName) {
                    Intrinsics.checkNotNullParameter(roomId, "roomId");
                    Intrinsics.checkNotNullParameter(roomName, "roomName");
                    runIfCurrent(new StringEventAction(listener, roomId));
                }

                @Override
                public void onMemberExited(String roomId, String roomName, String participant) {
                    Intrinsics.checkNotNullParameter(roomId, "roomId");
                    Intrinsics.checkNotNullParameter(roomName, "roomName");
                    Intrinsics.checkNotNullParameter(participant, "participant");
                }

                @Override
                public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(mutes, "mutes");
                }

                @Override
                public void onMuteListRemoved(String chatRoomId, List<String> mutes) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(mutes, "mutes");
                }

                @Override
                public void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(newOwner, "newOwner");
                    Intrinsics.checkNotNullParameter(oldOwner, "oldOwner");
                }

                @Override
                public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant) {
                    Intrinsics.checkNotNullParameter(roomId, "roomId");
                    Intrinsics.checkNotNullParameter(roomName, "roomName");
                    Intrinsics.checkNotNullParameter(participant, "participant");
                    runIfCurrent(new ErrorEventAction(listener, reason, roomId));
                }

                @Override
                public void onWhiteListAdded(String chatRoomId, List<String> whitelist) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(whitelist, "whitelist");
                }

                @Override
                public void onWhiteListRemoved(String chatRoomId, List<String> whitelist) {
                    Intrinsics.checkNotNullParameter(chatRoomId, "chatRoomId");
                    Intrinsics.checkNotNullParameter(whitelist, "whitelist");
                }
            };
        }

        /**
         * Starts a history fetch with an empty cursor, fetching upward with local saving disabled.
         * A throw while starting still posts a zero count, so consumers receive a history-complete
         * event.
         */
        public final void fetchHistory(String roomId, long generation) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            if (this.taskQueue.runIfActive(() -> {
                try {
                    FetchMessageOption fetchMessageOption = new FetchMessageOption();
                    fetchMessageOption.setDirection(Conversation.SearchDirection.UP);
                    fetchMessageOption.setIsSave(false);
                    fetchHistoryPage(roomId, generation, fetchMessageOption, "", new ArrayList(), new LinkedHashSet());
                    return Unit.INSTANCE;
                } catch (Throwable th) {
                    logError("asyncFetchHistoryMessages throw room=" + roomId, th);
                    return mainHandler.post(() -> publishRoomCount(roomId, generation, 0));
                }
            }) == null) {
                // With the queue closed no fetch or completion event happens, only this warning.
                logWarn("historyMessages skipped room=" + roomId + " disposed=true");
            }
        }

        // Pages backwards through the room history until enough chat messages are collected or the cursor repeats.
        public final void fetchHistoryPage(String roomId, long generation, FetchMessageOption options, String cursor, List collectedMessages, Set requestCursors) {
            if (disposed.get()) {
                return;
            }
            // The set includes the initial empty cursor, so a server that returns a cursor already
            // requested stops paging with what was collected.
            if (!requestCursors.add(cursor)) {
                logWarn("historyMessages stopped room=" + roomId + " repeatedCursor=true collected=" + collectedMessages.size());
                dispatchHistory(roomId, generation, collectedMessages);
                return;
            }
            // At most 100 messages in pages of up to 50: with 0 collected the page is 50, with 80
            // collected it is 20, and at 100 nothing more is requested.
            int pageSize = Math.min(50, 100 - collectedMessages.size());
            if (pageSize <= 0) {
                dispatchHistory(roomId, generation, collectedMessages);
                return;
            }
            logDebug("historyMessages request room=" + roomId + " pageSize=" + pageSize + " page=" + requestCursors.size() + " collected=" + collectedMessages.size() + " cursorPresent=" + (!StringsKt.isBlank(cursor)));
            try {
                ChatManager chatManager = ChatClient.getInstance().chatManager();
                Conversation.ConversationType conversationType = Conversation.ConversationType.ChatRoom;
                chatManager.asyncFetchHistoryMessages(roomId, conversationType, pageSize, cursor, options, new ValueCallBack<CursorResult<ChatMessage>>() {
                    public void onPageSuccess(CursorResult<ChatMessage> result) {
                        if (disposed.get()) {
                            return;
                        }
                        List data = result != null ? result.getData() : null;
                        if (data == null) {
                            data = CollectionsKt.emptyList();
                        }
                        // Every page's messages are kept, not only chat ones, which is why the
                        // size cap can be reached before enough chat messages are found.
                        collectedMessages.addAll(data);
                        String nextCursor = result != null ? result.getCursor() : null;
                        if (nextCursor == null) {
                            nextCursor = "";
                        }
                        // Recounted over everything collected so far; for example 60 messages with
                        // 3 non-blank chat bodies give 3.
                        int chatCount = 0;
                        for (Object element : collectedMessages) {
                            if (isTextOrChatMessage((ChatMessage) element)) {
                                chatCount++;
                            }
                        }
                        logDebug("historyMessages pageSuccess room=" + roomId + " page=" + requestCursors.size() + " received=" + data.size() + " collected=" + collectedMessages.size() + " chatCount=" + chatCount + " hasNext=" + (!StringsKt.isBlank(nextCursor)));
                        // Paging continues only when RoomHistoryReveal says more can be revealed,
                        // given the chat count, total collected, whether a next cursor exists, a
                        // target of 5 and a cap of 100.
                        if (RoomHistoryReveal.canRevealMore(chatCount, collectedMessages.size(), !StringsKt.isBlank(nextCursor), 5, 100)) {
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
                        // A failed page still dispatches what was already collected, so the reveal
                        // and completion event still happen.
                        logWarn("historyMessages pageFailed room=" + roomId + " page=" + requestCursors.size() + " collected=" + collectedMessages.size() + " code=" + code + " message=" + (error == null ? "" : error));
                        dispatchHistory(roomId, generation, collectedMessages);
                    }

                    @Override
                    public void onSuccess(CursorResult<ChatMessage> value) {
                        // Delegates so both success paths share the same disposal check and paging
                        // logic.
                        onPageSuccess(value);
                    }
                });
            } catch (Throwable th) {
                // A synchronous throw from the SDK call is treated like a page error.
                logError("asyncFetchHistoryMessages throw room=" + roomId + " page=" + requestCursors.size(), th);
                dispatchHistory(roomId, generation, collectedMessages);
            }
        }

        // Sorts the collected history, keeps the latest chat messages and reveals them one by one on the main thread.
        public final void dispatchHistory(String roomId, long generation, List messages) {
            // Orders collected history by message time, keeps the last 100, then takes the last 5
            // chat messages and schedules each on the main thread with its own delay before
            // posting the completion count.
            if (disposed.get()) {
                return;
            }
            MessageTimeComparator messageTimeComparator = new MessageTimeComparator();
            List recentMessages = CollectionsKt.takeLast(CollectionsKt.sortedWith(messages, new MessageOrderComparator(messageTimeComparator)), 100);
            logHistoryMessages(roomId, recentMessages);
            ArrayList chatMessages = new ArrayList();
            for (Object element : recentMessages) {
                if (isTextOrChatMessage((ChatMessage) element)) {
                    chatMessages.add(element);
                }
            }
            // At most five chat messages are revealed; with eight chat messages only the newest
            // five by sort order remain.
            List revealMessages = CollectionsKt.takeLast(chatMessages, 5);
            RoomHistoryRevealSchedule schedule = RoomHistoryReveal.buildRevealSchedule(revealMessages.size());
            int index = 0;
            for (Object element : revealMessages) {
                int nextIndex = index + 1;
                ChatMessage message = (ChatMessage) element;
                // Each delayed reveal rechecks disposal, and emitRoomMessage drops it if the room
                // or generation no longer matches.
                mainHandler.postDelayed(() -> {
                    if (!disposed.get()) {
                        emitRoomMessage(message, roomId, generation, true);
                    }
                }, ((Number) schedule.getMessageDelaysMs().get(index)).longValue());
                index = nextIndex;
            }
            // The completion count is the number scheduled, even if some reveals are later
            // dropped.
            mainHandler.postDelayed(() -> publishRoomCount(roomId, generation, revealMessages.size()), schedule.getCompletionDelayMs());
        }

        /**
         * A message counts as chat if it has non-blank text, or is a custom chat event whose
         * payload content is non-blank.
         */
        public final boolean isTextOrChatMessage(ChatMessage message) {
            MessageBody body = message.getBody();
            if (body instanceof TextMessageBody) {
                String text = ((TextMessageBody) body).getMessage();
                return text != null && !StringsKt.isBlank(text);
            }
            if (!(body instanceof CustomMessageBody)) {
                return false;
            }
            if (!Intrinsics.areEqual(((CustomMessageBody) body).event(), "chat")) {
                return false;
            }
            Map<String, String> params = ((CustomMessageBody) body).getParams();
            String content = parseJsonObject(params != null ? params.get("payload") : null).optString("content");
            Intrinsics.checkNotNullExpressionValue(content, "optString(...)");
            return !StringsKt.isBlank(content);
        }

        /**
         * Logs each kept history message with its index, id, time, parties, SDK type, body summary
         * and ext, only when debugLogging is on.
         */
        public final void logHistoryMessages(String roomId, List messages) {
            if (!debugLogging) {
                return;
            }
            logDebug("historyMessages room=" + roomId + " fetched=" + messages.size() + " requested=100");
            int index = 0;
            for (Object obj : messages) {
                int nextIndex = index + 1;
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
