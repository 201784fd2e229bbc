package app.chat

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The IM session ImManager drives: it initialises the client, logs the user in, keeps the desired
 * room of the current room generation joined and reports every change as a [Snapshot]. All work runs
 * in order on one daemon thread; client callbacks are handed over to it. Nothing runs after dispose.
 */
class ImSession(private val bridge: SdkBridge, private val log: (String) -> Unit) {
    enum class ConnectionState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, LOGGED_OUT }

    enum class RoomPhase { NONE, JOINING, JOINED, FAILED }

    enum class ErrorKind { INIT, LOGIN, DISCONNECTED, TOKEN_EXPIRED, LOGGED_OUT, JOIN, ROOM_DESTROYED, REMOVED }

    fun interface ResultCallback {
        /** code 0 is success. */
        fun onResult(code: Int, message: String?)
    }

    /** Client events, room events included. */
    interface ClientListener {
        fun onConnected()
        fun onDisconnected(code: Int)
        fun onLogout(code: Int)
        fun onTokenExpired()
        fun onTokenWillExpire()
        fun onChatRoomDestroyed(roomId: String?)
        fun onRemovedFromChatRoom(reason: Int, roomId: String?)
    }

    interface SdkBridge {
        fun register(listener: ClientListener)
        fun release()
        fun initClient(appKey: String, callback: ResultCallback)
        fun loginWithCredentials(userId: String, token: String, callback: ResultCallback)
        fun renewToken(token: String, callback: ResultCallback)
        fun logout()
        fun joinRoom(roomId: String, callback: ResultCallback)
        fun leaveRoom(roomId: String)
        fun isLoggedInAs(userId: String): Boolean
    }

    class Credentials(val appKey: String, val userId: String, val token: String)

    /** recoverable: the session retries by itself (or the client reconnects by itself). */
    data class Snapshot(
        val accountState: ConnectionState = ConnectionState.IDLE,
        val roomPhase: RoomPhase = RoomPhase.NONE,
        val userId: String? = null,
        val desiredRoomId: String? = null,
        val joinedRoomId: String? = null,
        val generation: Long = 0,
        val errorCode: Int? = null,
        val errorKind: ErrorKind? = null,
        val recoverable: Boolean = false,
    ) {
        internal fun cleared() = copy(errorCode = null, errorKind = null, recoverable = false)
    }

    /** Called with true when the token expired, false when it will expire soon. */
    var tokenExpiryListener: ((Boolean) -> Unit)? = null
    var terminalLogoutListener: ((Int) -> Unit)? = null
    var stateListener: ((Snapshot) -> Unit)? = null

    @Volatile
    var snapshot = Snapshot()
        private set

    @Volatile
    private var disposed = false
    private val executor = ScheduledThreadPoolExecutor(1, { r -> Thread(r, "live-im-session").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy()).apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    private var credentials: Credentials? = null
    private var reconnectEnabled = true
    private var registered = false
    private var attempt = 0L
    private var pending: ScheduledFuture<*>? = null

    private val listener = object : ClientListener {
        override fun onConnected() = post {
            if (snapshot.accountState == ConnectionState.DISCONNECTED) joinDesired(snapshot.copy(accountState = ConnectionState.CONNECTED).cleared())
        }

        override fun onDisconnected(code: Int) = post {
            if (snapshot.accountState == ConnectionState.CONNECTED) {
                publish(snapshot.copy(accountState = ConnectionState.DISCONNECTED, errorCode = code, errorKind = ErrorKind.DISCONNECTED, recoverable = true))
            }
        }

        override fun onLogout(code: Int) = post {
            pending?.cancel(false)
            attempt++
            bridge.logout()
            publish(snapshot.copy(accountState = ConnectionState.LOGGED_OUT, roomPhase = RoomPhase.NONE, joinedRoomId = null,
                errorCode = code, errorKind = ErrorKind.LOGGED_OUT, recoverable = false))
            terminalLogoutListener?.invoke(code)
        }

        override fun onTokenExpired() = post {
            publish(snapshot.copy(accountState = ConnectionState.DISCONNECTED, errorKind = ErrorKind.TOKEN_EXPIRED, errorCode = null, recoverable = false))
            tokenExpiryListener?.invoke(true)
        }

        override fun onTokenWillExpire() = post { tokenExpiryListener?.invoke(false) }

        override fun onChatRoomDestroyed(roomId: String?) = post { roomClosed(roomId, ErrorKind.ROOM_DESTROYED, null) }

        override fun onRemovedFromChatRoom(reason: Int, roomId: String?) = post { roomClosed(roomId, ErrorKind.REMOVED, reason) }
    }

    fun connect(credentials: Credentials) = post { start(credentials) }

    fun connectDelayed(credentials: Credentials, delayMs: Long) = post { later(delayMs) { start(credentials) } }

    /** A connected session renews its token in place; otherwise it logs in again with it. */
    fun updateToken(token: String) = post {
        val current = credentials ?: return@post
        val renewed = Credentials(current.appKey, current.userId, token)
        credentials = renewed
        if (snapshot.accountState != ConnectionState.CONNECTED) return@post start(renewed)
        bridge.renewToken(token, callback { code, message ->
            if (code != 0 && credentials === renewed) {
                log("token renew failed code=$code message=$message; logging in again")
                start(renewed)
            }
        })
    }

    /** Joins roomId for the room generation; a generation older than the current one is stale and ignored. */
    fun switchRoom(roomId: String, generation: Long) = post {
        val s = snapshot
        if (generation < s.generation) return@post
        val joined = s.joinedRoomId
        if (joined != null && joined != roomId) bridge.leaveRoom(joined)
        val kept = joined == roomId
        joinDesired(s.copy(desiredRoomId = roomId, joinedRoomId = joined.takeIf { kept }, generation = generation,
            roomPhase = if (kept) RoomPhase.JOINED else RoomPhase.NONE))
    }

    /** A newer room generation leaves the room of the older one; switchRoom then names the next room. */
    fun onGenerationChanged(generation: Long) = post {
        val s = snapshot
        if (generation <= s.generation) return@post
        s.joinedRoomId?.let(bridge::leaveRoom)
        publish(s.copy(roomPhase = RoomPhase.NONE, desiredRoomId = null, joinedRoomId = null, generation = generation))
    }

    /** Tries again now: logs in if disconnected, or joins again after a failed join. */
    fun refresh() = post { retry() }

    fun setReconnectEnabled(enabled: Boolean) = post {
        reconnectEnabled = enabled
        if (enabled) retry() else pending?.cancel(false)
    }

    fun dispose() {
        disposed = true
        executor.execute { if (registered) bridge.release() }
        executor.shutdown()
    }

    private fun post(task: () -> Unit) = executor.execute { if (!disposed) task() }

    private fun later(delayMs: Long, task: () -> Unit) {
        pending?.cancel(false)
        pending = executor.schedule({ if (!disposed) task() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun callback(block: (Int, String?) -> Unit) = ResultCallback { code, message -> post { block(code, message) } }

    private fun publish(s: Snapshot) {
        snapshot = s
        stateListener?.invoke(s)
    }

    private fun start(c: Credentials) {
        pending?.cancel(false)
        credentials = c
        val id = ++attempt
        // A new login starts without rooms: the desired one is joined again once connected.
        publish(snapshot.copy(accountState = ConnectionState.CONNECTING, userId = c.userId, roomPhase = RoomPhase.NONE, joinedRoomId = null).cleared())
        bridge.initClient(c.appKey, callback { code, message ->
            if (id != attempt) return@callback
            // -3: the client was initialised with another app key in this process; retrying cannot help.
            if (code != 0) return@callback fail(ErrorKind.INIT, code, message, code != -3)
            if (!registered) {
                bridge.register(listener)
                registered = true
            }
            if (bridge.isLoggedInAs(c.userId)) return@callback loggedIn()
            bridge.loginWithCredentials(c.userId, c.token, callback { loginCode, loginMessage ->
                if (id != attempt) return@callback
                if (loginCode == 0) loggedIn() else fail(ErrorKind.LOGIN, loginCode, loginMessage, true)
            })
        })
    }

    private fun loggedIn() = joinDesired(snapshot.copy(accountState = ConnectionState.CONNECTED).cleared())

    private fun fail(kind: ErrorKind, code: Int, message: String?, retriable: Boolean) {
        log("IM ${kind.name.lowercase()} failed code=$code message=$message")
        val recoverable = retriable && reconnectEnabled
        publish(snapshot.copy(accountState = ConnectionState.DISCONNECTED, errorCode = code, errorKind = kind, recoverable = recoverable))
        if (recoverable) later(RETRY_DELAY_MS) { retry() }
    }

    private fun retry() {
        val c = credentials ?: return
        val s = snapshot
        if (s.accountState == ConnectionState.DISCONNECTED) start(c)
        else if (s.accountState == ConnectionState.CONNECTED && s.roomPhase == RoomPhase.FAILED) joinDesired(s)
    }

    /** Publishes s, joining its desired room first when connected and not yet in it. */
    private fun joinDesired(s: Snapshot) {
        val roomId = s.desiredRoomId
        if (roomId == null || s.accountState != ConnectionState.CONNECTED || s.joinedRoomId == roomId) return publish(s)
        publish(s.copy(roomPhase = RoomPhase.JOINING).cleared())
        bridge.joinRoom(roomId, callback { code, message ->
            val now = snapshot
            if (now.desiredRoomId != roomId || now.generation != s.generation) {
                // Joined after the session moved on: leave again unless the room is wanted anew.
                if (code == 0 && now.desiredRoomId != roomId) bridge.leaveRoom(roomId)
            } else if (code == 0) {
                publish(now.copy(roomPhase = RoomPhase.JOINED, joinedRoomId = roomId).cleared())
            } else {
                log("IM join failed room=$roomId code=$code message=$message")
                publish(now.copy(roomPhase = RoomPhase.FAILED, errorCode = code, errorKind = ErrorKind.JOIN, recoverable = false))
            }
        })
    }

    private fun roomClosed(roomId: String?, kind: ErrorKind, code: Int?) {
        val s = snapshot
        if (roomId != s.joinedRoomId && roomId != s.desiredRoomId) return
        publish(s.copy(roomPhase = RoomPhase.NONE, desiredRoomId = null, joinedRoomId = null, errorCode = code, errorKind = kind, recoverable = false))
    }

    private companion object {
        const val RETRY_DELAY_MS = 3000L
    }
}
