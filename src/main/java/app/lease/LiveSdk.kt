/*
 * Process-wide live runtime that holds at most one started Runtime, swapped under lock: start
 * replaces any current one, shutdown drops it, and resume rebuilds it from the last start. API
 * calls go through api, which ensures a session, signs each request with its token, retries once
 * after a 401 with a fresh login, and selects the API host lazily from SeedDomainManager, dropping
 * it again on an I/O failure. One container slot (owner and registered) admits a single fragment,
 * and events emitted before that container's page is ready queue until flushPendingEvents. Room
 * chat runs per IM generation in a ReservationSlot: startIm publishes an ImManager, connectIm logs
 * it in, and switchChatRoom and joinChatRoom move it between rooms. stopIm or the next start
 * retires the generation.
 */
package app.lease

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.chat.ImManager
import app.logging.LoggerHolder
import app.seeds.SeedDiscovery
import app.seeds.SeedDomainManager
import app.seeds.SeedStore
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.PayH5Activity
import com.zb.live.sdk.StartupCheck
import com.zb.live.sdk.WalletBalance
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import model.LiveRoom
import org.json.JSONObject
import player.LiveRtc
import player.PlaybackState
import record.RecordEntry
import room.LiveMode
import room.RoomCoordinator
import version.VersionInfo

/**
 * The live runtime: started by LiveSDK.initialize, it holds the host's config and session, talks to
 * the live platform's API, keeps the one container slot, the handlers that container registers for
 * the page's actions, the event path to the page, the RTC facade and the room chat.
 */
object LiveSdk {
    class ImagePicker {
        @Volatile
        private var pickHandler: (((String?, String?) -> Unit) -> Unit)? = null

        fun setPickHandler(handler: (((String?, String?) -> Unit) -> Unit)?) {
            pickHandler = handler
        }

        /** Asks the container to pick an image; answers (null, "unavailable") without a container. */
        fun pick(callback: (String?, String?) -> Unit) {
            // invoke returns Unit, never null, so the fallback answer is given only when no
            // handler is set.
            pickHandler?.invoke(callback) ?: callback(null, "unavailable")
        }
    }

    class ImStatus(val exists: Boolean, val started: Boolean, val connected: Boolean)

    /**
     * apiBase is a suspend call that may select a host first, so baseUrl can suspend and throws
     * IOException when no host answered.
     */
    class RuntimeConfig(private val apiBase: suspend () -> String) {
        /** The web entry, served by the selected API host. */
        suspend fun baseUrl(): String = apiBase() + "/h5/index.html"
    }

    interface SessionProvider {
        suspend fun refreshToken()
        fun sessionJson(): JSONObject
    }

    interface WalletService {
        suspend fun fetchBalance(): WalletBalance
    }

    interface Device {
        fun deviceId(): String
    }

    private val imagePicker = ImagePicker()

    // Container-registered handlers and listeners; each is cleared with null by its owner.
    @Volatile var closeHandler: (() -> Unit)? = null; private set
    @Volatile var backHandler: (() -> Boolean)? = null; private set
    @Volatile var themeHandler: ((LiveTheme) -> Unit)? = null; private set
    @Volatile var systemBarsHandler: ((Boolean) -> Unit)? = null; private set
    /**
     * applyTheme runs the theme handler only through this runner; with no runner the theme is
     * stored but the handler is not called.
     */
    @Volatile var uiTaskRunner: ((() -> Unit) -> Unit)? = null; private set
    @Volatile var layoutRefreshHandler: (() -> Unit)? = null; private set
    @Volatile var hostRouteOpener: ((String) -> Boolean)? = null; private set
    @Volatile var roomCoordinator: RoomCoordinator? = null; private set
    @Volatile var feedTabVisibleListener: ((Boolean) -> Unit)? = null; private set
    @Volatile var panelOpenListener: ((Boolean) -> Unit)? = null; private set
    @Volatile var horizontalGestureListener: ((Boolean) -> Unit)? = null; private set
    @Volatile var tabSwipeListener: ((String) -> Unit)? = null; private set
    @Volatile var recommendRetryListener: (() -> Unit)? = null; private set
    @Volatile var secondaryPrepareHandler: ((String, (Boolean) -> Unit) -> Unit)? = null; private set
    @Volatile var secondaryRenderedHandler: ((String, Boolean) -> Unit)? = null; private set
    @Volatile var screenCaptureHandler: ((String, Boolean) -> Unit)? = null; private set
    @Volatile var roomEntryActionHandler: ((String, String, (Boolean) -> Unit) -> Unit)? = null; private set
    @Volatile var roomEntryBeginHandler: ((String, Boolean) -> Unit)? = null; private set
    @Volatile var openFeedHandler: (() -> Unit)? = null; private set
    @Volatile var sessionInjector: (suspend (JSONObject) -> Unit)? = null; private set
    @Volatile var modeProvider: (() -> LiveMode)? = null; private set
    @Volatile var roomSelectHandler: ((LiveRoom, Int) -> Unit)? = null; private set
    @Volatile var coverVisibilityHandler: ((Boolean) -> Unit)? = null; private set

    fun setCloseHandler(handler: (() -> Unit)?) { closeHandler = handler }
    fun setBackHandler(handler: (() -> Boolean)?) { backHandler = handler }
    fun setThemeHandler(handler: ((LiveTheme) -> Unit)?) { themeHandler = handler }
    fun setSystemBarsHandler(handler: ((Boolean) -> Unit)?) { systemBarsHandler = handler }
    fun setUiTaskRunner(runner: ((() -> Unit) -> Unit)?) { uiTaskRunner = runner }
    fun setLayoutRefreshHandler(handler: (() -> Unit)?) { layoutRefreshHandler = handler }
    fun setHostRouteOpener(opener: ((String) -> Boolean)?) { hostRouteOpener = opener }
    fun setRoomCoordinator(coordinator: RoomCoordinator?) { roomCoordinator = coordinator }
    fun setFeedTabVisibleListener(listener: ((Boolean) -> Unit)?) { feedTabVisibleListener = listener }
    fun setPanelOpenListener(listener: ((Boolean) -> Unit)?) { panelOpenListener = listener }
    fun setHorizontalGestureListener(listener: ((Boolean) -> Unit)?) { horizontalGestureListener = listener }
    fun setTabSwipeListener(listener: ((String) -> Unit)?) { tabSwipeListener = listener }
    fun setRecommendRetryListener(listener: (() -> Unit)?) { recommendRetryListener = listener }
    fun setSecondaryPrepareHandler(handler: ((String, (Boolean) -> Unit) -> Unit)?) { secondaryPrepareHandler = handler }
    fun setSecondaryRenderedHandler(handler: ((String, Boolean) -> Unit)?) { secondaryRenderedHandler = handler }
    fun setScreenCaptureHandler(handler: ((String, Boolean) -> Unit)?) { screenCaptureHandler = handler }
    fun setRoomEntryActionHandler(handler: ((String, String, (Boolean) -> Unit) -> Unit)?) { roomEntryActionHandler = handler }
    fun setRoomEntryBeginHandler(handler: ((String, Boolean) -> Unit)?) { roomEntryBeginHandler = handler }
    fun setOpenFeedHandler(handler: (() -> Unit)?) { openFeedHandler = handler }
    fun setSessionInjector(injector: (suspend (JSONObject) -> Unit)?) { sessionInjector = injector }
    fun setModeProvider(provider: (() -> LiveMode)?) { modeProvider = provider }
    fun setRoomSelectHandler(handler: ((LiveRoom, Int) -> Unit)?) { roomSelectHandler = handler }
    fun setCoverVisibilityHandler(handler: ((Boolean) -> Unit)?) { coverVisibilityHandler = handler }

    fun imagePicker(): ImagePicker = imagePicker

    private const val TAG = "LiveSdk"
    private const val PREFS = "live_sdk"
    /**
     * 300_000 ms, five minutes, passed to selectSeed on each host selection.
     */
    private const val SEED_TTL_MS = 300_000L

    /** One started runtime: its context, config, scope, API host and session. */
    private class Runtime(val context: Context, val config: LiveConfig) {
        /**
         * stopRuntime cancels this scope, ending the session, home, token and room jobs launched
         * on it for this runtime.
         */
        val scope = ScopeFactory.createScope(SupervisorJob(), Dispatchers.Default)
        val seeds = SeedDomainManager(SeedStore(context), SeedDiscovery(), scope, seedHost = config.seedHost)
        /**
         * Cached selected host; null means the next apiBase call selects one again, as happens
         * after request sees an IOException.
         */
        @Volatile var apiBase: String? = null
        @Volatile var session: JSONObject? = null
        /**
         * Serialises login, so a login and a refresh never send requests for the same runtime at
         * once.
         */
        val sessionLock = Mutex()
        /**
         * Lets concurrent first callers wait for one host selection instead of each running their
         * own.
         */
        val seedLock = Mutex()
    }

    /**
     * Guards runtime swaps, the container slot, hostActivity, the emitter with its queue and
     * pageReady, media creation and networkCallback.
     */
    private val lock = Any()
    private val containerScope = ScopeFactory.createScope(SupervisorJob(), Dispatchers.Default)
    @Volatile private var runtime: Runtime? = null
    /**
     * Kept after shutdown, which is what lets resume rebuild the runtime without new arguments.
     */
    @Volatile private var lastStart: Pair<Context, LiveConfig>? = null
    @Volatile private var theme: LiveTheme = LiveTheme.LIGHT
    @Volatile private var containerCallback: LiveContainerCallback? = null
    @Volatile private var hostVisible = false
    private var owner: LiveContainerFragment? = null
    /**
     * registered is an embedded container's claim, and owner is the fragment that currently runs
     * the container; both stay null when the slot is free.
     */
    private var registered: LiveContainerFragment? = null
    /**
     * Held weakly, so a finished host Activity is not kept alive by the SDK.
     */
    private var hostActivity: WeakReference<FragmentActivity> = WeakReference(null)
    private var emitter: ((String, Map<String, Any?>) -> Unit)? = null
    private var pageReady = false
    /**
     * Events queue here in arrival order while there is no emitter or the page is not ready, and
     * flushPendingEvents hands them over.
     */
    private val pendingEvents = ArrayList<Pair<String, Map<String, Any?>>>()

    /**
     * Throws before start and after shutdown until resume or a new start sets a runtime.
     */
    private fun requireRuntime(): Runtime = runtime ?: throw IllegalStateException("Live runtime is not started")

    /** Scope for container work; it lives as long as the process. */
    fun scope(): CoroutineScope = containerScope

    /** Scope of the started runtime; shutdown cancels it. */
    fun runtimeScope(): CoroutineScope = requireRuntime().scope

    fun defaultTheme(): LiveTheme = theme

    fun applyTheme(theme: LiveTheme) {
        // Stored first, so defaultTheme reflects the new theme even when no handler or runner is
        // set.
        this.theme = theme
        // Copied into a local so the task posted to the UI runner still has a handler if the field
        // is cleared meanwhile.
        val handler = themeHandler ?: return
        uiTaskRunner?.invoke { handler(theme) }
    }

    fun start(context: Context, config: LiveConfig, theme: LiveTheme) {
        this.theme = theme
        LoggerHolder.setDebuggable(config.debuggable)
        ImManager.debugLogging = config.debuggable
        // The whole swap runs under lock; startIm reaches watchNetwork, which locks again, and
        // that works because JVM monitors are reentrant.
        synchronized(lock) {
            runtime?.let { stopRuntime(it) }
            lastStart = context to config
            // Releases the previous RTC facade and starts this runtime with new RTC and playback
            // state.
            newMedia()
            runtime = Runtime(context, config).also { startIm(it) }
        }
        LoggerHolder.info(TAG, "runtime started host=${config.hostUid}")
    }

    /** Starts the runtime again with the last config after a shutdown. */
    fun resume() {
        // No-op when start was never called. Theme and logging flags keep whatever they were last
        // set to.
        val (context, config) = lastStart ?: return
        synchronized(lock) {
            // A runtime already running is left alone, so repeated resume calls don't restart it.
            if (runtime == null) {
                newMedia()
                runtime = Runtime(context, config).also { startIm(it) }
            }
        }
    }

    /** Closes any container and stops the runtime; resume or a new start brings it back. */
    fun shutdown() {
        val closing = synchronized(lock) {
            // Only an owner hosted in a LiveContainerActivity is finished; an embedded owner's
            // fragment is just released from the slot.
            val standalone = owner?.activity as? LiveContainerActivity
            owner = null
            registered = null
            val current = runtime
            runtime = null
            current?.let { stopRuntime(it) }
            standalone
        }
        // finish runs on that Activity's UI thread and outside lock, after the slot and runtime
        // are already cleared.
        closing?.runOnUiThread { closing.finish() }
        LoggerHolder.info(TAG, "runtime shut down")
    }

    private fun stopRuntime(runtime: Runtime) {
        // IM first, while the runtime's context is still at hand for unregistering the network
        // callback; the scope is cancelled last.
        stopIm(runtime.context)
        runtime.seeds.close()
        media?.first?.leave()
        runtime.scope.cancel()
    }

    fun config(): RuntimeConfig {
        val runtime = requireRuntime()
        // The lambda captures this Runtime, so a config taken before a restart keeps resolving
        // against the runtime it was built from.
        return RuntimeConfig { apiBase(runtime) }
    }

    /** The API host SeedDomainManager selected; selected again after the last one stopped answering. */
    private suspend fun apiBase(runtime: Runtime): String = runtime.apiBase ?: runtime.seedLock.withLock {
        // Checked again under seedLock: a caller that waited finds the host the first caller
        // stored. The first seed's host loses trailing slashes, so "h//" becomes "h".
        runtime.apiBase ?: (
            runtime.seeds.selectSeed(SEED_TTL_MS)?.seeds?.firstOrNull()?.host?.trimEnd('/')
                ?: throw IOException("no live API host answered")
            ).also { runtime.apiBase = it }
    }

    // ---- the container slot ----

    fun isContainerActive(): Boolean = synchronized(lock) { owner != null || registered != null }

    /**
     * Succeeds only when the slot is fully empty; a second call for the same fragment returns
     * false too.
     */
    fun registerFragment(fragment: LiveContainerFragment): Boolean = synchronized(lock) {
        if (owner != null || registered != null) return false
        registered = fragment
        true
    }

    fun claimOwner(fragment: LiveContainerFragment): Boolean = synchronized(lock) {
        // Each part must be empty or held by this fragment. With registered=A and owner=null,
        // claimOwner(A) succeeds and claimOwner(B) fails.
        val free = (owner == null || owner === fragment) && (registered == null || registered === fragment)
        if (free) owner = fragment
        free
    }

    fun releaseOwner(fragment: LiveContainerFragment) {
        synchronized(lock) {
            // Only parts held by this fragment are freed, so a late release from an old fragment
            // can't free a newer one's slot.
            if (owner === fragment) owner = null
            if (registered === fragment) registered = null
        }
    }

    fun attachContainer(activity: FragmentActivity, rtcContainer: ViewGroup, giftContainer: ViewGroup?): Boolean {
        // Refuses before start and after shutdown, so no RTC view is attached without a runtime.
        if (runtime == null) return false
        synchronized(lock) { hostActivity = WeakReference(activity) }
        // rtc() creates the media pair if none exists yet.
        rtc().attach(rtcContainer)
        return true
    }

    fun detachContainer(activity: FragmentActivity) {
        synchronized(lock) {
            // A detach from an Activity other than the stored one leaves hostActivity alone. The
            // emitter and pageReady are reset either way, so events queue until the next page
            // flushes.
            if (hostActivity.get() === activity) hostActivity = WeakReference(null)
            emitter = null
            pageReady = false
        }
        media?.first?.attach(null)
    }

    /** For an embedded container: opens a page ("recharge") through its host route opener. */
    fun embeddedPageHandler(): ((String) -> Boolean)? = synchronized(lock) {
        // Null for a standalone container. The handler answers true only when a route opener is
        // set and accepts the route.
        if (registered == null) null else { route -> hostRouteOpener?.invoke(route) == true }
    }

    /**
     * False with no back handler, which leaves the back press to the host.
     */
    fun handleBackPress(): Boolean = backHandler?.invoke() ?: false

    fun setContainerCallback(callback: LiveContainerCallback?) {
        containerCallback = callback
    }

    fun callback(): LiveContainerCallback? = containerCallback

    /** The container came into view: the room chat tries again at once if it was cut off. */
    fun setHostVisible(visible: Boolean) {
        // Only a hidden-to-shown change triggers a refresh: visible true, then true again,
        // refreshes once.
        val shown = visible && !hostVisible
        hostVisible = visible
        // Looks up this generation's manager; nothing happens when the slot holds none.
        if (shown) (imSlot.getValue(imGeneration) as? ImManager)?.refreshSession()
    }

    // ---- events to the page ----

    fun setEventEmitter(emitter: ((String, Map<String, Any?>) -> Unit)?) {
        synchronized(lock) {
            this.emitter = emitter
            // A new emitter starts not ready, so events queue until its page calls
            // flushPendingEvents.
            pageReady = false
        }
    }

    /** Sends an event to the page, or holds it until a loaded page flushes the queue. */
    fun emit(event: String, data: Map<String, Any?>) {
        val target = synchronized(lock) {
            if (emitter == null || !pageReady) {
                pendingEvents += event to data
                // return inside the inline synchronized block returns from emit itself, after
                // queuing the event.
                return
            }
            emitter
        }
        // The page callback runs outside lock.
        target?.invoke(event, data)
    }

    fun flushPendingEvents() {
        val (target, events) = synchronized(lock) {
            // Also set when there is no emitter: pageReady then becomes false and the queue stays
            // as it is.
            pageReady = emitter != null
            val target = emitter ?: return
            // Copied and cleared under lock, then delivered outside it in the order the events
            // were queued.
            val events = pendingEvents.toList()
            pendingEvents.clear()
            target to events
        }
        events.forEach { (event, data) -> target(event, data) }
    }

    // ---- services ----

    /** Each start gets a new RTC facade and playback state; they outlive a shutdown, for a container still on screen. */
    @Volatile private var media: Pair<LiveRtc, PlaybackState>? = null

    /**
     * Called only under lock in this code; the old facade is released before its replacement is
     * created.
     */
    private fun newMedia() {
        media?.first?.release()
        media = LiveRtc() to PlaybackState()
    }

    /**
     * Double-checked: media is read without lock, and a pair is created under lock only when none
     * exists yet, as when rtc() runs before start.
     */
    private fun currentMedia(): Pair<LiveRtc, PlaybackState> = media ?: synchronized(lock) { media ?: (LiveRtc() to PlaybackState()).also { media = it } }

    fun rtc(): LiveRtc = currentMedia().first

    fun playbackState(): PlaybackState = currentMedia().second

    /** Live-platform API (JSON over HTTP) against the selected host, signed in as the host's user. */
    suspend fun api(method: String, path: String, body: JSONObject? = null): JSONObject {
        val runtime = requireRuntime()
        // Reuses the cached session, logging in only when there is none.
        val session = ensureSession(runtime)
        return try {
            request(runtime, method, path, body, session.optString("token"))
        } catch (e: ApiException) {
            // Only a 401 gets one more try, with a token from a new login at /api/session. Other
            // errors, and a second 401, reach the caller.
            if (e.code != HttpURLConnection.HTTP_UNAUTHORIZED) throw e
            request(runtime, method, path, body, login(runtime, "/api/session").optString("token"))
        }
    }

    /**
     * code is the HTTP status, for example 401, which api treats as an expired session.
     */
    class ApiException(val code: Int, message: String) : IOException(message)

    private suspend fun request(
        runtime: Runtime,
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        /**
         * The host is read per request, so a host cleared after an I/O failure is selected anew
         * here.
         */
        val base = apiBase(runtime)
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // No header without a token, as on a first login when there is no session yet.
            if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream can be null, and then the body text is empty.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) {
                // The message comes from the body's "message" field, or is the raw text when the
                // body isn't JSON. {"message":"denied"} with 403 gives ApiException(403,
                // "denied").
                throw ApiException(code, runCatching { JSONObject(text).optString("message") }.getOrDefault(text))
            }
            // An empty success body reads as {}.
            JSONObject(text.ifEmpty { "{}" })
        } catch (e: ApiException) {
            // ApiException is itself an IOException, so it is rethrown first: an HTTP error must
            // not drop the host.
            throw e
        } catch (e: IOException) {
            // The host stopped answering: the next call selects a host again.
            if (runtime.apiBase == base) runtime.apiBase = null
            throw e
        } finally {
            // Runs on every path, success and failure alike.
            connection.disconnect()
        }
    }

    private suspend fun ensureSession(runtime: Runtime): JSONObject =
        runtime.session ?: login(runtime, "/api/session")

    /** A new session: a refresh of the current one, or a first login. */
    private suspend fun refreshSession(runtime: Runtime): JSONObject =
        if (runtime.session == null) ensureSession(runtime) else login(runtime, "/api/session/refresh")

    /**
     * The current token, if any, goes with the request. On success the response becomes the
     * session; on failure the old session stays.
     */
    private suspend fun login(runtime: Runtime, path: String): JSONObject = runtime.sessionLock.withLock {
        val current = runtime.session
        val body = JSONObject()
            .put("appId", runtime.config.appId)
            .put("hostUid", runtime.config.hostUid)
            .put("apiKey", runtime.config.apiKey)
            .put("deviceId", device().deviceId())
        val session = request(runtime, "POST", path, body, current?.optString("token"))
        runtime.session = session
        session
    }

    private val sessionProvider = object : SessionProvider {
        override suspend fun refreshToken() {
            // Goes through refreshSession, so without a session it logs in for the first time
            // instead of refreshing.
            refreshSession(requireRuntime())
        }

        override fun sessionJson(): JSONObject {
            val runtime = requireRuntime()
            val session = runtime.session
            // Android's JSONObject.put with a null value removes the key, so before a login the
            // user fields and apiBase are absent.
            return JSONObject()
                .put("appId", runtime.config.appId)
                .put("hostUid", runtime.config.hostUid)
                .put("userId", session?.optString("userId"))
                .put("nickname", session?.optString("nickname"))
                .put("token", session?.optString("token"))
                .put("apiBase", runtime.apiBase)
        }
    }

    fun sessionProvider(): SessionProvider = sessionProvider

    private val walletService = object : WalletService {
        // Uses api, so the wallet call gets the session and the single retry after a 401.
        override suspend fun fetchBalance(): WalletBalance = WalletBalance.parse(api("GET", "/api/wallet"))
    }

    fun walletService(): WalletService = walletService

    private val device = object : Device {
        override fun deviceId(): String {
            val prefs = requireRuntime().context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Generated once and stored in the live_sdk preferences. apply writes asynchronously,
            // and later calls read the stored id. It needs a started runtime for the context.
            return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device_id", it).apply()
            }
        }
    }

    fun device(): Device = device

    suspend fun enterRecord(action: RecordEntry): Boolean {
        val body = JSONObject()
            .put("action", action.action)
            .put("packageVersion", action.packageVersion)
            .put("deviceId", device().deviceId())
        // Any failure, an HTTP error or a missing "ok" included, counts as false.
        return runCatching { api("POST", "/api/enter-record", body).optBoolean("ok") }.getOrDefault(false)
    }

    suspend fun enterLiveModule(versionInfo: VersionInfo) {
        // The live module's home claims the room chat, which connects it (now, or once it exists).
        val runtime = requireRuntime()
        // Read once, so the claim and the connect refer to the same generation even if a restart
        // moves it on.
        val generation = imGeneration
        (imSlot.claimValue(generation).manager as? ImManager)?.let { connectIm(runtime, generation, it) }
        StartupCheck(RecordEntry("live_module_enter", versionInfo.packageVersion)).run()
    }

    fun imStatus(): ImStatus {
        val manager = imSlot.getValue(imGeneration) as? ImManager
        return ImStatus(
            exists = manager != null,
            started = manager?.started?.get() == true,
            connected = manager?.currentState?.account == "connected",
        )
    }

    /** Opens the pay page for [url] over the container, or as a new task without one. */
    fun openPayPage(url: String) {
        // Uses the living host Activity when there is one, else the runtime's context; without
        // either, requireRuntime throws.
        val context: Context = synchronized(lock) { hostActivity.get() } ?: requireRuntime().context
        context.startActivity(PayH5Activity.createIntent(context, url))
    }

    fun onPayPageClosed() {
        emit("pay_page_closed", emptyMap())
    }

    // ---- room chat ----

    private val imSlot = ReservationSlot(0L)
    /**
     * Supplies the fence and join numbers handed to ImSession, whose generation check drops lower
     * numbers as stale.
     */
    private val joinVersions = VersionCounter(0L)
    /**
     * Numbers each register or leave call on the slot.
     */
    private val joinAttempts = AtomicLong()
    /**
     * Raised by startIm and stopIm; work is tagged with the value read when it began.
     */
    @Volatile private var imGeneration = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Creates this generation's ImManager and publishes it into the slot; claims made meanwhile wait for it. */
    private fun startIm(runtime: Runtime) {
        // Raising the generation detaches the previous generation's manager and jobs, which
        // retireIm stops.
        val generation = ++imGeneration
        retireIm(imSlot.advanceGeneration(generation))
        // When the slot refuses a reservation for this generation, no manager is created.
        val reservation = imSlot.reservePublication(generation) ?: return
        val manager = ImManager(runtime.context)
        manager.setMessageSink { message -> emit("im_room_message", message) }
        manager.setPresenceSink { message -> emit("im_private_message", message) }
        manager.setStateSink { state ->
            emit(
                "im_state",
                mapOf(
                    "account" to state.account,
                    "room" to state.room,
                    "roomId" to state.joinedRoomId,
                    "errorKind" to state.errorKind,
                    "recoverable" to state.isRecoverable,
                ),
            )
        }
        // When the chat token expires, the manager asks here, and a session refresh supplies the
        // new token.
        manager.setCredentialProvider { renewImToken(runtime, generation, manager) }
        val published = imSlot.tryPublish(reservation, manager)
        if (!published.isAccepted) {
            // A manager the slot refused is shut down, so it does not keep running beside the
            // published one.
            manager.shutdown()
            return
        }
        imSlot.setTokenOpen(generation, true)
        // Connects right away only if the home claimed the chat or a room was requested before
        // publication; otherwise the claim connects later.
        if (published.isHomePending || published.roomRequest != null) connectIm(runtime, generation, manager)
        (published.roomRequest as? String)?.let { joinChatRoom(runtime, generation, manager, it) }
        watchNetwork(runtime.context, manager)
    }

    /** Logs the chat client in with the session's IM credentials, once per generation. */
    private fun connectIm(runtime: Runtime, generation: Long, manager: ImManager) {
        // Sealed before reserving the home job for this generation.
        imSlot.setSealed(generation, true)
        val reservation = imSlot.reserveHomeJob(generation, manager) ?: return
        // A login job still running is left alone, so a second claim doesn't start a second login.
        if ((reservation.previous as? Job)?.isActive == true) return
        val job = runtime.scope.launch {
            // The session must carry an "im" object with appKey, userId and token; a missing one
            // throws JSONException and ends the job without connecting.
            val im = ensureSession(runtime).getJSONObject("im")
            manager.connect(im.getString("appKey"), im.getString("userId"), im.getString("token"))
        }
        imSlot.setHomeJob(reservation, job)
    }

    /** The IM token ran out: a fresh session gives a fresh one. */
    private fun renewImToken(runtime: Runtime, generation: Long, manager: ImManager) {
        val reservation = imSlot.reserveTokenJob(generation, manager) ?: return
        // An active renewal is not duplicated.
        if ((reservation.previous as? Job)?.isActive == true) return
        val job = runtime.scope.launch {
            // Refreshes the whole session and passes only its IM token to the manager.
            manager.updateToken(refreshSession(runtime).getJSONObject("im").getString("token"))
        }
        imSlot.setTokenJob(reservation, job)
    }

    /** Room chat: join [roomId] (null leaves) for the room that was entered. */
    fun switchChatRoom(roomId: String?) {
        // Without a runtime the request is dropped and nothing is queued.
        val runtime = runtime ?: return
        val generation = imGeneration
        if (roomId == null) {
            val left = imSlot.leaveRegistration(generation, joinAttempts.incrementAndGet())
            (left.roomJob as? Job)?.cancel()
            (left.manager as? ImManager)?.onGenerationChanged(joinVersions.nextVersion())
            return
        }
        // Claiming first makes a manager published later connect too, as startIm does for a
        // pending room request.
        imSlot.claimValue(generation)
        val registration = imSlot.register(generation, joinAttempts.incrementAndGet(), roomId)
        // Nothing more happens until a manager for this generation is published; startIm then
        // joins the recorded room.
        val manager = registration.manager as? ImManager ?: return
        connectIm(runtime, generation, manager)
        joinChatRoom(runtime, generation, manager, roomId)
    }

    private fun joinChatRoom(runtime: Runtime, generation: Long, manager: ImManager, roomId: String) {
        val reservation = imSlot.reserveRoomJob(generation, roomId) ?: return
        (reservation.previous as? Job)?.cancel()
        val lease = imSlot.acquireLease(generation, roomId) ?: return
        val job = runtime.scope.launch {
            imSlot.commitLease(lease) {
                // The fence goes first, then the join: ImSession runs both in order on its one
                // thread, so the old room is left before the new one is joined. The join number
                // must not be below the fence, or switchRoom drops it as stale.
                val versions = joinVersions.reserveJoin()
                manager.onGenerationChanged(versions.fence)
                manager.switchRoom(roomId, versions.join)
            }
        }
        imSlot.setRoomJob(reservation, job)
    }

    /** Ends a generation's room chat: its jobs stop and the chat client logs out. */
    private fun retireIm(detached: ReservationSlot.DetachSnapshot) {
        // All three jobs of the retired generation are cancelled before its manager logs out.
        listOf(detached.homeJob, detached.roomJob, detached.tokenJob).forEach { (it as? Job)?.cancel() }
        val manager = detached.manager as? ImManager ?: return
        // Shutdown waits for the logout callback, so the client is not torn down mid-logout.
        manager.logoutSession { manager.shutdown() }
    }

    /** Reconnects are allowed only while the network can carry them. */
    private fun watchNetwork(context: Context, manager: ImManager) {
        // Without a ConnectivityManager nothing is watched, and reconnects stay as the manager has
        // them.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Reconnects are enabled or disabled according to NetworkCapabilityChecks.isUsable
                // on each capability change.
                manager.setReconnectEnabled(NetworkCapabilityChecks.isUsable(capabilities))
            }

            override fun onLost(network: Network) {
                manager.setReconnectEnabled(false)
            }
        }
        synchronized(lock) {
            // Only one callback is kept: the previous one is unregistered first, and a failure to
            // unregister it is ignored.
            networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
            networkCallback = callback
        }
        // Registration happens outside lock.
        connectivity.registerDefaultNetworkCallback(callback)
    }

    private fun stopIm(context: Context) {
        // Raising the generation detaches the current manager and its jobs for retireIm, as
        // startIm does for the previous one.
        retireIm(imSlot.advanceGeneration(++imGeneration))
        val callback = synchronized(lock) { networkCallback.also { networkCallback = null } } ?: return
        // Unregistration errors are ignored, and without a ConnectivityManager the callback is
        // simply dropped.
        context.getSystemService(ConnectivityManager::class.java)?.let { c -> runCatching { c.unregisterNetworkCallback(callback) } }
    }
}
