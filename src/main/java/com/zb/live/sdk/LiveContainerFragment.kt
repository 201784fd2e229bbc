/*
 * Runs a live-streaming screen as a Fragment that joins a WebView page, a native vertical room
 * feed pager and an RTC video container, and links them through the process-wide LiveSdk object.
 * onCreate reads the arguments and claims the SDK owner slot. onViewCreated continues only when
 * that claim holds and the container attaches; it then registers handlers with LiveSdk, sets up
 * insets, the WebView and the native feed, and starts resolving the entry page. Native code talks
 * to the page through bridge.emitEvent and injected JavaScript, and the page talks back through
 * the registered handlers. Further state moves the gesture root into a full-screen Dialog for
 * secondary pages and later puts it back.
 */
package com.zb.live.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import app.lease.LiveSdk
import app.lease.NavigationMode
import app.nav.NavigationPolicy
import app.nav.ContainerPage
import app.nav.EmbedMode
import app.nav.HomeEntryPolicy
import app.nav.PageLevel
import app.nav.PageLevelResolver
import app.nav.RouteKeyResolver
import app.nav.RoutePageFilter
import app.nav.BackHandlingDialog
import app.nav.SecondaryPresentation
import app.nav.SecondaryReturnPoint
import app.nav.RoomDialogTransition
import app.nav.NavVisibilityPolicy
import app.nav.PrepareGate
import java.io.File
import json.JsonSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loading.PageLoadGuard
import app.logging.LoggerHolder as LiveLogger
import model.LiveRoom
import model.LiveTrace
import org.json.JSONObject
import player.PlayerController
import res.R
import room.LiveMode
import room.RoomCoordinator
import room.RoomSession
import version.VersionInfo

/**
 * Build instances through newInstance so the arguments read in onCreate are present. Any missing
 * or unreadable argument falls back to the same default that newInstance leaves out of the bundle.
 */
class LiveContainerFragment : Fragment() {

    /**
     * Read from ARG_PAGE in onCreate, and HOME when the name is absent or unknown. Any other page
     * changes back handling (dispatchStandaloneBack), adds hostEntry to the session and injects
     * the standalone back guard.
     */
    var containerPage: ContainerPage = ContainerPage.HOME
        private set
    /**
     * When blank, openFeedPage and openRoomPage take the base from the WebView's current URL by
     * keeping everything up to the last '/'. For example, a current URL ending in a/b/index.html
     * gives the base a/b/.
     */
    var h5BaseUrl: String = ""
    private var navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES
    private var embedMode: EmbedMode = EmbedMode.BOTTOM_TABS
    private var secondaryPresentation: SecondaryPresentation = SecondaryPresentation.AUTOMATIC
    /**
     * False means the container is embedded in a host. tabEmbed is then true in the session and
     * the page attributes, performClose asks the host callback instead of finishing the activity,
     * and notifyHostPageLevel reports levels to the host.
     */
    private var finishHostOnClose: Boolean = true
    private lateinit var containerTheme: LiveTheme

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment is created. The pending callback is taken and cleared first, so it fires
     * at most once per pick. A null uri (picker cancelled) reports (null, null), and any other uri
     * is copied on the IO dispatcher by PickedImageCopier.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        val callback = pendingPickCallback
        pendingPickCallback = null
        if (callback == null) return@registerForActivityResult
        if (uri == null) {
            callback.invoke(null, null)
            return@registerForActivityResult
        }
        LiveSdk.scope().launch(Dispatchers.IO) {
            PickedImageCopier(this@LiveContainerFragment, uri, callback).copyAndDispatch()
        }
    }

    /**
     * A grant goes straight on to the picker. A denial reports a null path with the error
     * "permission_denied" and clears the pending callback, so a later result cannot reuse it.
     */
    private val requestMediaPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        if (granted) {
            launchImagePicker()
        } else {
            val callback = pendingPickCallback
            pendingPickCallback = null
            callback?.invoke(null, "permission_denied")
        }
    }

    private var feedController: LiveFeedController? = null
    private var playerController: PlayerController? = null
    private var roomCoordinator: RoomCoordinator? = null
    var gestureRoot: LiveGestureFrameLayout? = null
        private set
    private var giftContainer: ViewGroup? = null
    private var feedPager: LiveFeedPager? = null
    /**
     * Set through PageLoadGuard's blockingChanged. It is one of the three flags that
     * applyPagerGestureBlock ORs together to stop pager gestures.
     */
    private var pageLoadFailed: Boolean = false
    /**
     * Set by the page's panel-open listener and reset to false by applyNativePagerLayerOrder on
     * every mode change.
     */
    private var h5PanelBlocksPager: Boolean = false
    /**
     * Starts true, but attachNativeFeed calls updateNativeFeedSurface(false). Because
     * NATIVE_FEED_SURFACE_ENABLED is false, the feed-tab listener always passes false, so only
     * setNativeFeedSurfaceVisible can make this true again.
     */
    private var feedSurfaceVisible: Boolean = true
    private var feedCoversVisible: Boolean = false
    @Volatile
    private var pendingPickCallback: ((String?, String?) -> Unit)? = null
    /**
     * Last top pass-through height handed to the WebView. It is cached so that an unchanged value
     * does not call setPassThroughTopInsetPx again.
     */
    private var homeHeaderInsetPx: Int = 0
    private var imeBlocksPager: Boolean = false
    /**
     * Starts at -1 and not 0, so the first insets pass always emits a system_keyboard event, even
     * when the keyboard is closed (height 0).
     */
    private var lastKeyboardHeightPx: Int = -1
    /**
     * Last visibility applied by syncHostVisibility. The foreground and background transition runs
     * only when the newly computed value differs from this one.
     */
    private var hostVisible: Boolean = false
    private var pageLoadGuard: PageLoadGuard? = null
    private lateinit var rtcContainer: ViewGroup
    lateinit var webView: LiveWebView
        private set
    lateinit var bridge: LiveBridge
        private set

    val roomEntryPresentation = RoomEntryPresentation()

    /** Incremented per entry load so stale loads can be ignored. */
    var entryLoadGeneration: Int = 0
        private set

    /** Latest recommendation load event, replayed after each page load. */
    var latestRecommendLoadEvent: Pair<String, Map<String, Any?>>? = null
        internal set

    /**
     * Makes sure enterLiveModuleIfNeeded launches LiveSdk.enterLiveModule at most once per
     * fragment instance.
     */
    private var liveModuleEntryStarted: Boolean = false
    /**
     * True while this fragment holds the LiveSdk owner slot. onDestroy releases the slot only when
     * this is true.
     */
    private var ownerClaimed: Boolean = false
    private var secondaryDialog: Dialog? = null
    internal var secondaryWindowTransition: RoomDialogTransition? = null
    /** Page whose next rendered signal is awaited by the secondary presentation. */
    private var secondaryAwaitingPage: String? = null
    /**
     * Set when a matching rendered signal arrives while the move into the dialog is still running.
     * Each new prepare and each finished dismiss resets it.
     */
    internal var secondaryEntryPainted = false
    /**
     * Set when a full-screen prepare starts and when a dismiss starts. finishSecondaryDismiss and
     * restoreSurfaceToFragment's no-op path clear it, and while it is set new prepares are queued
     * or refused.
     */
    internal var secondaryTransitionInFlight: Boolean = false
    /**
     * Bumped by prepare, restore and secondary-level state updates. A delayed dismiss from
     * dismissSecondaryAfterPrimaryPaint runs only if the token is unchanged when its timer fires.
     */
    private var secondaryDismissToken: Int = 0
    private var secondaryPresented: Boolean = false
    /**
     * Ready continuations of pending prepares, drained by completeSecondaryPreparation. While it
     * is non-empty, a back press dismisses the presentation instead of going back in the page.
     */
    private val secondaryPrepareCallbacks = ArrayList<(Boolean) -> Unit>()
    /**
     * These three fields record where the gesture root sat before it moved into the dialog, so
     * moveSurfaceToOriginalParent can reinsert it at the same index with the same layout params.
     */
    private var originalSurfaceParent: ViewGroup? = null
    private var originalSurfaceIndex: Int = -1
    private var originalSurfaceLayoutParams: ViewGroup.LayoutParams? = null
    private var lastHostPageLevel: PageLevel? = null
    /**
     * Set when the host opened the recharge route through openHostSecondaryRoute. Back then goes
     * to the recharge root, and close returns to hostSecondaryReturnPoint.
     */
    private var hostOpenedSecondaryRoot: Boolean = false
    private var hostSecondaryReturnPoint: SecondaryReturnPoint? = null
    /**
     * True between performClose starting a return to the host return point and
     * finishSecondaryDismiss. While it is true, dispatchBack consumes back presses and
     * performClose ignores repeats.
     */
    private var hostSecondaryClosePending: Boolean = false
    /**
     * Current route key, lowercase, plus whether the room is showing. currentPageLevel and the
     * FLAG_SECURE decision are both computed from this pair.
     */
    internal var screenCapturePage: String = "home"
    internal var screenCaptureRoomVisible: Boolean = false
    /**
     * True only when this fragment itself added FLAG_SECURE to a host window that did not already
     * have it, so the fragment never clears a flag it did not set.
     */
    private var ownsSecureWindowFlag: Boolean = false
    /**
     * Becomes true only after attachContainer succeeds. Callbacks that arrive later check it and
     * do nothing once onDestroyView has reset it.
     */
    var viewsReady: Boolean = false
        private set

    /**
     * Base stream object shared by the room enter payload and the room-error JavaScript call.
     */
    private fun buildStreamPayload(room: LiveRoom): JSONObject =
        JSONObject()
            .put("id", room.id)
            .put("title", room.title)
            .put("cover", room.cover)
            .put("hostName", room.hostName)
            .put("avatar", room.avatar)
            .put("hostUserId", room.hostUserId)
            .put("isLive", false)

    /**
     * The session's payloadJson is parsed into a new JSONObject, so text that is not valid JSON
     * throws JSONException here. seamless, nativeFeedPager and debuggable are written both at the
     * top level and inside session.
     */
    private fun buildEnterPayload(room: LiveRoom, session: RoomSession): JSONObject {
        val stream = buildStreamPayload(room).put("viewerCount", session.viewerCount)
        val enterSession = JSONObject(session.payloadJson)
            .put("seamless", true)
            .put("nativeFeedPager", true)
            .put("debuggable", LiveLogger.isDebuggable())
        return JSONObject()
            .put("mode", "room")
            .put("stream", stream)
            .put("session", enterSession)
            .put("seamless", true)
            .put("nativeFeedPager", true)
            .put("debuggable", LiveLogger.isDebuggable())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishHostOnClose = arguments?.getBoolean(ARG_FINISH_HOST_ON_CLOSE, true) ?: true
        val themeName = arguments?.getString(ARG_THEME)
        // A missing theme name becomes "", and valueOf("") throws, so both a missing and an
        // unknown name end up at LiveSdk.defaultTheme().
        containerTheme =
            runCatching { LiveTheme.valueOf(themeName.orEmpty()) }.getOrElse { LiveSdk.defaultTheme() }
        val pageName = arguments?.getString(ARG_PAGE)
        containerPage = pageName?.let { runCatching { ContainerPage.valueOf(it) }.getOrNull() }
            ?: ContainerPage.HOME
        val navName = arguments?.getString(ARG_NAVIGATION_MODE)
        navigationMode = navName?.let { runCatching { NavigationMode.valueOf(it) }.getOrNull() }
            ?: NavigationMode.HEADER_ENTRIES
        val embedName = arguments?.getString(ARG_EMBED_MODE)
        embedMode = embedName?.let { runCatching { EmbedMode.valueOf(it) }.getOrNull() }
            ?: EmbedMode.BOTTOM_TABS
        val secondaryName = arguments?.getString(ARG_SECONDARY_PRESENTATION)
        secondaryPresentation = secondaryName?.let { runCatching { SecondaryPresentation.valueOf(it) }.getOrNull() }
            ?: SecondaryPresentation.AUTOMATIC
        // For example, ContainerPage.RECHARGE gives "recharge" as the starting route key, before
        // any URL has been seen.
        screenCapturePage = containerPage.name.lowercase()
        // A failed claim is only logged here. onViewCreated tries once more and leaves the view
        // inert if it fails again.
        ownerClaimed = LiveSdk.claimOwner(this)
        if (!ownerClaimed) {
            LiveLogger.warn(
                TAG,
                "Container owner claim failed — another container is active",
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.live_fragment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ContextCompat.getColor(
            requireContext(),
            if (containerTheme == LiveTheme.LIGHT) R.color.live_container_bg_light else R.color.live_container_bg_dark,
        ))

        if (!ownerClaimed) {
            // Retry the claim; without ownership the container stays inert.
            ownerClaimed = LiveSdk.claimOwner(this)
        }
        if (!ownerClaimed) {
            LiveLogger.warn(
                TAG,
                "Skipping container setup — slot already taken",
            )
            // webView and bridge stay unset on this path and viewsReady stays false, so every
            // guarded path in the lifecycle methods skips them.
            return
        }

        applyEdgeToEdge(containerTheme)
        rtcContainer = view.findViewById(R.id.live_rtc_container)
        webView = view.findViewById(R.id.live_web_view)
        giftContainer = view.findViewById(R.id.live_gift_container)
        gestureRoot = view.findViewById(R.id.live_gesture_root)
        // The bridge has to exist before any handler below can forward events to the page.
        bridge = LiveBridge(webView)

        val hostActivity = requireActivity()
        // On failure webView and bridge are set but viewsReady stays false and no handlers are
        // registered.
        if (!LiveSdk.attachContainer(hostActivity, rtcContainer, giftContainer)) {
            LiveLogger.warn(TAG, "attachContainer failed")
            return
        }
        viewsReady = true
        // Runs right after viewsReady is set, so the gesture root gets its host tab-gesture flag
        // before the page loads.
        notifyHostPageLevel()

        LiveSdk.setEventEmitter { event, data ->
            bridge.emitEvent(event, data)
        }
        // The callback is stored before the permission check because both the permission result
        // and the picker result read it from the field.
        LiveSdk.imagePicker().setPickHandler { callback ->
            pendingPickCallback = callback
            ensureMediaPermissionThenPick()
        }
        LiveSdk.setCloseHandler { performClose() }
        LiveSdk.setBackHandler { dispatchBack() }
        // Stores the new theme, then repaints the background, system bars and page attributes.
        // Later dialogs and injections use the stored theme.
        LiveSdk.setThemeHandler { theme: LiveTheme ->
            containerTheme = theme
            view.setBackgroundColor(ContextCompat.getColor(
                requireContext(),
                if (theme == LiveTheme.LIGHT) R.color.live_container_bg_light else R.color.live_container_bg_dark,
            ))
            applyEdgeToEdge(theme)
            injectTheme()
        }
        LiveSdk.setSystemBarsHandler { hidden: Boolean ->
            hostActivity.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                val controller = WindowCompat.getInsetsController(hostActivity.window, hostActivity.window.decorView)
                if (hidden) {
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
        LiveSdk.setUiTaskRunner { task: () -> Unit ->
            hostActivity.runOnUiThread {
                // Tasks from the SDK run only while the fragment is added and its views are set
                // up. Any other task is dropped silently.
                if (isAdded && viewsReady) task()
            }
        }
        LiveSdk.setLayoutRefreshHandler {
            // Posted so the recovery runs after the current layout pass.
            view.post {
                if (isAdded && viewsReady) recoverSurfaceAfterWindowMove()
            }
        }
        LiveSdk.setHostRouteOpener { route -> openHostSecondaryRoute(route) }
        LiveSdk.setSecondaryPrepareHandler(SecondaryPrepareHandler(hostActivity, this))
        LiveSdk.setSecondaryRenderedHandler(SecondaryPageRenderHandler(view, this))
        LiveSdk.setScreenCaptureHandler(ScreenCaptureUpdater(view, this))
        LiveSdk.setRoomEntryActionHandler(RoomEntryActionHandler(hostActivity, this))
        LiveSdk.setRoomEntryBeginHandler { entryId, fromRoom -> roomEntryPresentation.begin(entryId, fromRoom) }
        LiveSdk.setOpenFeedHandler(OpenFeedAction(this))
        LiveSdk.setSessionInjector { session -> AuthSessionInjector(sessionPayload(session), this).inject() }
        LiveSdk.playbackState().setListener(SpaModeSwitcher(this))
        // Order matters. setupWebView creates the PageLoadGuard and WebViewClient, and
        // attachNativeFeed creates the coordinator, before resolveAndLoadEntry starts a load whose
        // page events and failures they must receive.
        wireRtcEvents()
        setupKeyboardInsets()
        setupWebView()
        attachNativeFeed(view)
        resolveAndLoadEntry()
    }

    override fun onResume() {
        super.onResume()
        // Recomputes visibility from isResumed, isHidden, secondaryPresented and isRemoving, and
        // does nothing until the views are ready.
        syncHostVisibility()
    }

    override fun onPause() {
        // syncHostVisibility may clear protection because it counts isResumed. The next line then
        // sets it again with a visibility that leaves isResumed out.
        syncHostVisibility()
        // Protection stays while paused, so the recents snapshot does not show a protected page.
        syncScreenCaptureProtection((!isHidden || secondaryPresented) && !isRemoving)
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        syncHostVisibility()
    }

    /** Pushes the fragment's actual visibility to the SDK and the page. */
    internal fun syncHostVisibility() {
        if (!viewsReady) return
        // A hidden fragment still counts as visible while secondaryPresented is true, because its
        // surface is then shown inside the dialog window.
        val visible = isResumed && (!isHidden || secondaryPresented) && !isRemoving
        // Protection and the SDK flag are pushed on every call, even when visibility has not
        // changed.
        syncScreenCaptureProtection(visible)
        LiveSdk.setHostVisible(visible)
        if (visible == hostVisible) return
        hostVisible = visible
        // Going to the foreground, the WebView resumes before the stream and the event. Going to
        // the background, the gesture is cancelled and the event sent before onHostPause.
        if (visible) {
            webView.onHostResume()
            LiveSdk.rtc().setLocalStreamPaused(false)
            bridge.emitEvent("app_lifecycle", mapOf("state" to "foreground"))
        } else {
            gestureRoot?.cancelActiveGesture()
            LiveSdk.rtc().setLocalStreamPaused(true)
            bridge.emitEvent("app_lifecycle", mapOf("state" to "background"))
            webView.onHostPause()
        }
    }

    override fun onDestroyView() {
        // Bumping the generation makes any entry load still in flight stale, so its result is
        // dropped.
        entryLoadGeneration++
        pageLoadGuard?.release()
        pageLoadGuard = null
        pageLoadFailed = false
        // A pending room entry is cancelled before the surface is restored, so
        // cancelPendingRoomEntry still finds the bridge and coordinator.
        roomEntryPresentation.pending()?.let { roomEntryPresentation.cancel(it.entryId) }
        // Restores without host lifecycle callbacks. If nothing was presented, this only clears
        // secondaryTransitionInFlight.
        restoreSurfaceToFragment(notifyLifecycle = false)
        syncScreenCaptureProtection(false)
        applyKeepScreenOn(false)
        roomCoordinator?.release()
        roomCoordinator = null
        LiveSdk.setRoomCoordinator(null)
        LiveSdk.setFeedTabVisibleListener(null)
        LiveSdk.setPanelOpenListener(null)
        LiveSdk.setHorizontalGestureListener(null)
        LiveSdk.setTabSwipeListener(null)
        LiveSdk.setRecommendRetryListener(null)
        LiveSdk.setThemeHandler(null)
        LiveSdk.setSystemBarsHandler(null)
        LiveSdk.setUiTaskRunner(null)
        LiveSdk.setLayoutRefreshHandler(null)
        LiveSdk.setHostRouteOpener(null)
        LiveSdk.setSecondaryPrepareHandler(null)
        LiveSdk.setSecondaryRenderedHandler(null)
        LiveSdk.setScreenCaptureHandler(null)
        LiveSdk.setRoomEntryActionHandler(null)
        LiveSdk.setRoomEntryBeginHandler(null)
        LiveSdk.setOpenFeedHandler(null)
        LiveSdk.setSessionInjector(null)
        LiveSdk.playbackState().setListener(null)
        LiveSdk.setModeProvider(null)
        LiveSdk.setRoomSelectHandler(null)
        LiveSdk.setCoverVisibilityHandler(null)
        feedController?.release()
        feedController = null
        playerController = null
        LiveSdk.imagePicker().setPickHandler(null)
        // A pick still waiting gets (null, null), so the caller does not wait forever.
        pendingPickCallback?.invoke(null, null)
        pendingPickCallback = null
        // Detach and release happen only when onViewCreated got past attachContainer.
        if (viewsReady) {
            LiveSdk.detachContainer(requireActivity())
            webView.release()
        }
        viewsReady = false
        hostVisible = false
        // Reset so the next view creation reports its page level to the host even if the level is
        // the same.
        lastHostPageLevel = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases the owner slot only if this instance holds it, leaving another container's
        // claim alone.
        if (ownerClaimed) {
            LiveSdk.releaseOwner(this)
            ownerClaimed = false
        }
        super.onDestroy()
    }

    private fun injectTheme() {
        // Values come from enum names and wireValue and are placed inside single-quoted JavaScript
        // strings. The script sets data attributes, merges the config into window.__LIVE_SESSION__
        // and sends a container_config event when LiveBridge.onNativeEvent exists. For example,
        // finishHostOnClose false gives data-live-embed 'true'. It runs on every page finish and
        // every theme change.
        val theme = containerTheme.name.lowercase()
        val embed = (!finishHostOnClose).toString()
        val embedModeValue = embedMode.wireValue
        val navValue = navigationMode.wireValue
        webView.evaluateJavascript(
            """
            (function(){
            document.documentElement.setAttribute('data-live-theme','$theme');
            document.documentElement.setAttribute('data-live-embed','$embed');
            document.documentElement.setAttribute('data-live-embed-mode','$embedModeValue');
            document.documentElement.setAttribute('data-live-navigation','$navValue');
            var c={tabEmbed:$embed,embedMode:'$embedModeValue',navigationMode:'$navValue'};
            window.__LIVE_SESSION__=Object.assign({},window.__LIVE_SESSION__||{},c);
            if(window.LiveBridge&&window.LiveBridge.onNativeEvent){
            window.LiveBridge.onNativeEvent({event:'container_config',data:c});}})();
            """.trimIndent(),
            null,
        )
    }

    private fun wireRtcEvents() {
        // First frame and playback ready both mark the stream active and, in room mode, re-check
        // whether the center room's stream is ready, which can hide its cover. A null current room
        // id is sent as "".
        LiveSdk.rtc().setOnFirstFrame { uid: Int ->
            val roomId = LiveSdk.rtc().currentRoomId() ?: ""
            LiveTrace.firstFrame(roomId, uid)
            feedController?.onFirstFrame(roomId)
            if (roomCoordinator?.currentMode() == LiveMode.ROOM) {
                syncRoomVideoLayerForCurrentStream()
            }
            LiveSdk.playbackState().setStreamActive(true)
            bridge.emitEvent(
                "rtc_first_frame",
                mapOf(
                    "uid" to uid,
                    "roomId" to (LiveSdk.rtc().currentRoomId() ?: ""),
                ),
            )
        }
        LiveSdk.rtc().setOnPlaybackReady { uid: Int, via: String ->
            val roomId = LiveSdk.rtc().currentRoomId() ?: ""
            LiveTrace.playbackReady(roomId, uid, via)
            feedController?.onFirstFrame(roomId)
            if (roomCoordinator?.currentMode() == LiveMode.ROOM) {
                syncRoomVideoLayerForCurrentStream()
            }
            LiveSdk.playbackState().setStreamActive(true)
            bridge.emitEvent(
                "rtc_playback_ready",
                mapOf(
                    "uid" to uid,
                    "roomId" to roomId,
                    "state" to "decoding",
                    "via" to via,
                ),
            )
        }
        LiveSdk.rtc().setOnVideoResynced { uid: Int ->
            bridge.emitEvent(
                "rtc_video_resynced",
                mapOf(
                    "uid" to uid,
                    "roomId" to (LiveSdk.rtc().currentRoomId() ?: ""),
                ),
            )
        }
        // Marks playback inactive before telling the page. The reason and uid come from the RTC
        // layer unchanged.
        LiveSdk.rtc().setOnStreamLost { reason: String, uid: Int ->
            LiveTrace.streamLost(LiveSdk.rtc().currentRoomId() ?: "", reason)
            LiveSdk.playbackState().setStreamActive(false)
            bridge.emitEvent(
                "rtc_stream_lost",
                mapOf(
                    "reason" to reason,
                    "uid" to uid,
                    "roomId" to (LiveSdk.rtc().currentRoomId() ?: ""),
                ),
            )
        }
        LiveSdk.rtc().setOnJoinFailed { message: String ->
            bridge.emitEvent(
                "rtc_join_failed",
                mapOf(
                    "message" to message,
                    "roomId" to (LiveSdk.rtc().currentRoomId() ?: ""),
                ),
            )
        }
    }

    private fun setupKeyboardInsets() {
        // The listener goes on the gesture root, and requestApplyInsets asks for a dispatch right
        // away, so the page receives insets without waiting for the next change.
        val root = requireView().findViewById<View>(R.id.live_gesture_root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> onWindowInsets(view, insets) }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Converts system bar insets to CSS px for the page and tracks the keyboard. Root window
     * insets are preferred over the dispatched ones. For example, density 2.75 and a 132 px status
     * bar give top 48. Top and bottom are 0 unless NavVisibilityPolicy and NavigationPolicy apply.
     */
    private fun onWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // getRootWindowInsets returns null while the view is detached, and the dispatched insets
        // are used then.
        val bar = ViewCompat.getRootWindowInsets(view) ?: insets
        val barTypes = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val bars = bar.getInsets(barTypes)
        // The floor at 0.01 keeps the px-to-CSS division from dividing by zero.
        val density = resources.displayMetrics.density.coerceAtLeast(0.01f)
        val pageLevel = currentPageLevel()
        val topInset =
            if (NavVisibilityPolicy.INSTANCE.shouldShowBackButton(finishHostOnClose, embedMode, pageLevel)) bars.top else 0
        // The header touch area is computed from raw px, including 0 when the back button is
        // hidden.
        updateHeaderTouchInset(topInset)
        val bottomInset =
            if (NavigationPolicy.INSTANCE.needsNavigationChrome(finishHostOnClose, navigationMode, embedMode, pageLevel)) {
                bars.bottom
            } else {
                0
            }
        val insetsPayload = mapOf(
            "top" to (topInset / density).toInt(),
            "right" to (bars.right / density).toInt(),
            "bottom" to (bottomInset / density).toInt(),
            "left" to (bars.left / density).toInt(),
        )
        // Map equality compares the entries, so an identical set of four values is not sent again.
        // onPageFinished re-sends the cached map for each new document.
        if (insetsPayload != systemInsetsCssPx) {
            systemInsetsCssPx = insetsPayload
            emitSystemInsets()
        }
        val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // The keyboard counts as open if the root insets report it visible or the dispatched
        // insets give it any height.
        val imeVisible = bar.isVisible(WindowInsetsCompat.Type.ime()) || imeBottom > 0
        if (imeBlocksPager != imeVisible) {
            imeBlocksPager = imeVisible
            applyPagerGestureBlock("system_keyboard")
        }
        // For example, a 825 px keyboard at density 2.75 gives 300. A fractional result is
        // truncated by toInt.
        val dpHeight = imeBottom.coerceAtLeast(0) / density
        val hPx = dpHeight.toInt()
        if (hPx == lastKeyboardHeightPx) return insets
        lastKeyboardHeightPx = hPx
        bridge.emitEvent(
            "system_keyboard",
            mapOf(
                "height" to hPx,
                "visible" to (hPx > 0),
            ),
        )
        return insets
    }

    private fun updateHeaderTouchInset(topInsetPx: Int) {
        // 49 dp of page header is added to the top inset. At density 2.75 this is 134 px (134.75
        // truncated), so a 132 px top inset gives 266.
        val topUiHeightPx = (49f * resources.displayMetrics.density).toInt()
        val touchHeightPx = topInsetPx + topUiHeightPx
        if (touchHeightPx == homeHeaderInsetPx) return
        homeHeaderInsetPx = touchHeightPx
        webView.setPassThroughTopInsetPx(homeHeaderInsetPx)
    }

    private fun applyPagerGestureBlock(source: String) {
        // Any one of the three sources blocks. The same value goes to the WebView pass-through and
        // to the gesture root, so both layers agree.
        val block = h5PanelBlocksPager || imeBlocksPager || pageLoadFailed
        webView.setPanelBlocksPassThrough(block)
        gestureRoot?.panelBlocksPager = block
        LiveTrace.panelBlock(block, source)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.attachBridge(bridge)
        webView.setBackgroundColor(Color.TRANSPARENT)
        val root = requireNotNull(gestureRoot)
        // The probe checks that #app has children. evaluateJavascript returns the result as JSON
        // text, so a true boolean arrives as "true". When loading is blocked, any running
        // secondary window transition is told to complete its web step.
        pageLoadGuard = PageLoadGuard(
            root = root,
            dark = containerTheme == LiveTheme.DARK,
            versionProvider = { bridge.getVersionInfo() },
            readinessProbe = { callback ->
                webView.evaluateJavascript(
                    "!!(document.getElementById('app') && document.getElementById('app').children.length)",
                ) { value -> callback(value == "true") }
            },
            entryLoader = { resolveAndLoadEntry() },
            closeAction = { performClose() },
            blockingChanged = { blocked ->
                pageLoadFailed = blocked
                applyPagerGestureBlock("page_load_error")
                if (blocked) secondaryWindowTransition?.completeWebTransition(webView)
            },
        )
        val settings = webView.settings
        // File and content URLs may load, and file URLs may read other file URLs but are denied
        // universal access.
        settings.setAllowFileAccess(true)
        settings.setAllowContentAccess(true)
        settings.setAllowFileAccessFromFileURLs(true)
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.webViewClient = object : WebViewClient() {
            // Fires for hash/pushState navigation too, unlike onPageFinished.
            override fun doUpdateVisitedHistory(
                view: WebView,
                url: String?,
                isReload: Boolean,
            ) {
                super.doUpdateVisitedHistory(view, url, isReload)
                screenCapturePageFromUrl(url)?.let { updateScreenCaptureState(it) }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The guard hears of the finish first. Then the route state is updated and theme,
                // back guard, insets and session are injected. The last recommend result and
                // queued SDK events are sent to the new document.
                pageLoadGuard?.onPageFinished(url)
                screenCapturePageFromUrl(url)?.let { updateScreenCaptureState(it) }
                injectTheme()
                injectHostStandaloneGuard()
                emitSystemInsets()
                injectSession()
                latestRecommendLoadEvent?.let { (event, payload) -> bridge.emitEvent(event, payload) }
                LiveSdk.flushPendingEvents()
                if (url != null) {
                    // Hash, then query are cut off to get the path. For example, a/room.html?x=1#y
                    // gives a/room.html.
                    val path = url.substringBefore('#').substringBefore('?')
                    if (path.endsWith("/room.html") && isInRoomMode()) {
                        secondaryWindowTransition?.completeWebTransition(webView)
                    }
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageLoadGuard?.onPageStarted(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures reach the guard. A failing image or script request does
                // not block the page.
                if (request?.isForMainFrame == true) {
                    pageLoadGuard?.onMainFrameError(request.url.toString())
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    pageLoadGuard?.onMainFrameError(request.url.toString())
                }
            }
        }
    }

    private fun screenCapturePageFromUrl(url: String?): String? = RouteKeyResolver.INSTANCE.toRouteKey(url)

    /** Marks the host entry and makes the page's back control close the host at its root. */
    private fun injectHostStandaloneGuard() {
        // HOME never gets this guard, because it has no standalone root to close from.
        if (containerPage == ContainerPage.HOME) return
        val entry = containerPage.name.lowercase()
        // The __LIVE_HOST_BACK_GUARD__ flag stops onPageFinished from adding a second listener
        // within one document. atRoot strips '#' and the query and adds a leading '/', so
        // '#/a?x=1' becomes '/a'. At the root, a capture-phase click on a matching back control is
        // cancelled and posts app_close to NativeBridge instead.
        val js = "(function(){window.__LIVE_HOST_ENTRY__='$entry';" +
            "try{sessionStorage.setItem('__LIVE_HOST_ENTRY__','$entry')}catch(e){}" +
            "if(window.__LIVE_HOST_BACK_GUARD__)return;" +
            "window.__LIVE_HOST_BACK_GUARD__=true;" +
            "var root='" + containerPage.rootRoute + "';" +
            "function atRoot(){var h=(location.hash||'').replace(/^#/,'').split('?')[0];" +
            "if(h.charAt(0)!=='/')h='/'+h;return h===root||h===root+'/';}" +
            "function closeHost(){try{window.NativeBridge.postMessage(JSON.stringify(" +
            "{action:'app_close',params:{},callbackId:''}));}catch(e){}}" +
            "document.addEventListener('click',function(e){if(!atRoot())return;" +
            "var t=e.target;if(!t||!t.closest)return;" +
            "if(!t.closest('[aria-label=\"返回\"],.r-back-btn,.stack-back'))return;" +
            "e.preventDefault();e.stopImmediatePropagation();closeHost();},true);})();"
        webView.evaluateJavascript(js, null)
    }

    private fun injectSession() {
        // A failed token refresh is swallowed and the current session JSON is sent anyway. The
        // merge runs on the main thread only if the views still exist.
        LiveSdk.scope().launch(Dispatchers.IO) {
            runCatching {
                LiveSdk.sessionProvider().refreshToken()
            }
            val session = sessionPayload(LiveSdk.sessionProvider().sessionJson())
            withContext(Dispatchers.Main) {
                if (!viewsReady) return@withContext
                webView.evaluateJavascript(
                    "(function(){window.__LIVE_SESSION__=Object.assign({},window.__LIVE_SESSION__||{}," +
                        session + ");})();",
                    null,
                )
            }
        }
    }

    /** The runtime's [session] with this container's keys, as the page gets it on load and on refresh. */
    private fun sessionPayload(session: JSONObject): JSONObject {
        // Writes into the object it is given and returns that same object, so the caller's
        // JSONObject is changed as well.
        session.put("packageVersion", bridge.getVersionInfo().packageVersion)
        session.put("deviceId", LiveSdk.device().deviceId())
        session.put("nativeVideoBlur", LiveSdk.rtc().nativeVideoBlur())
        session.put("nativeFeedPager", true)
        session.put("debuggable", LiveLogger.isDebuggable())
        session.put("tabEmbed", !finishHostOnClose)
        session.put("embedMode", embedMode.wireValue)
        session.put("navigationMode", navigationMode.wireValue)
        if (containerPage != ContainerPage.HOME) {
            session.put("hostEntry", containerPage.name.lowercase())
        }
        return session
    }

    /** Handles a back press from the host. Returns true when consumed. */
    fun dispatchBack(): Boolean {
        if (!(viewsReady && isAdded)) return false
        // While returning to the host return point, further back presses are consumed and do
        // nothing.
        if (hostSecondaryClosePending) return true

        val transition = secondaryWindowTransition
        // During the move between windows, back is consumed so it cannot start a second
        // transition.
        val preparingFullscreen =
            transition?.isWebMoving() == true || transition?.isContentChanging() == true
        if (preparingFullscreen) return true

        // A pending room entry is cancelled instead of going back in the page.
        roomEntryPresentation.pending()?.let {
            cancelPendingRoomEntry(it.entryId, null)
            return true
        }

        // Queued prepare callbacks mean a presentation is still being set up. Back dismisses it,
        // which completes those callbacks with false.
        if (secondaryPrepareCallbacks.isNotEmpty()) {
            dismissSecondaryPresentation()
            return true
        }

        if (containerPage != ContainerPage.HOME) {
            dispatchStandaloneBack()
            return true
        }

        // A host-opened recharge page goes back against the recharge root instead of the HOME
        // root.
        if (hostOpenedSecondaryRoot) {
            dispatchStandaloneBack(ContainerPage.RECHARGE.rootRoute)
            return true
        }

        val inRoom = isInRoomMode()

        // Computed before the asynchronous script, because this method must return before the page
        // answers.
        val atEmbeddedRoot = !finishHostOnClose && !inRoom &&
            !webView.canGoBack() && !secondaryPresented
        // The page is asked to handle back; '1' means it did.
        webView.evaluateJavascript(
            "(function(){try{if(window.LiveSpa&&LiveSpa.handleBack){" +
                "return LiveSpa.handleBack()?'1':'0';}return '0';}catch(e){return '0';}})();",
        ) { result ->
            if (result == "\"1\"" || result == "1") return@evaluateJavascript
            activity?.runOnUiThread {
                if (!isAdded || !viewsReady) return@runOnUiThread
                when {
                    // When the page did not handle back, WebView history comes first. Finishing
                    // the host is next, and an embedded container does nothing here.
                    webView.canGoBack() -> webView.goBack()
                    finishHostOnClose -> activity?.finish()
                    else -> Unit
                }
            }
        }
        // For example, an embedded container in feed mode, with no WebView history and no
        // presentation, returns false so the host handles back. Every other case reports the press
        // as consumed.
        return !atEmbeddedRoot
    }

    /**
     * Gesture flags on the root are updated in every mode, but only an embedded container reports
     * levels, and only when the reported level changes. A host callback object lacking
     * onPageLevelChanged raises AbstractMethodError, which is logged.
     */
    fun notifyHostPageLevel() {
        var level = currentPageLevel()
        gestureRoot?.let { root ->
            root.setSdkControlsHostTabGestures(usesHostTabSwipeCallback())
            if (level == PageLevel.SECONDARY) {
                root.setSdkOwnsHorizontalGesture(false)
            }
        }
        if (finishHostOnClose) return
        val callback = LiveSdk.callback() ?: return
        // With SDK full-screen secondaries the host always sees PRIMARY.
        if (usesSdkFullScreenSecondary()) level = PageLevel.PRIMARY
        if (level == lastHostPageLevel) return
        lastHostPageLevel = level
        try {
            callback.onPageLevelChanged(level)
        } catch (e: AbstractMethodError) {
            LiveLogger.warn(
                TAG,
                "Host callback does not implement onPageLevelChanged",
            )
        }
    }

    /**
     * The configured presentation is resolved with the embedded flag, and the result is compared
     * with FULL_SCREEN.
     */
    private fun usesSdkFullScreenSecondary(): Boolean =
        secondaryPresentation.resolve(!finishHostOnClose) ==
            SecondaryPresentation.FULL_SCREEN
    private fun usesHostTabSwipeCallback(): Boolean =
        HomeEntryPolicy.INSTANCE.isHomeWithTopTabs(finishHostOnClose, embedMode, containerPage)

    internal fun prepareSecondaryPresentation(page: String, ready: (Boolean) -> Unit = NoOpBooleanHandler) {
        // Any new prepare cancels a pending delayed dismiss.
        secondaryDismissToken++
        if (!usesSdkFullScreenSecondary()) {
            ready(true)
            return
        }
        // "room" (any case) or being in room mode counts as room, and a pending room entry is
        // passed to the resolver too.
        val level = PageLevelResolver.INSTANCE.resolveLevel(
            containerPage,
            page,
            page.equals("room", ignoreCase = true) || isInRoomMode(),
            roomEntryPresentation.pending() != null,
        )
        // A primary target needs no dialog. If one is already shown with a capture target and no
        // move is running, the content changes toward primary before ready(true). Otherwise
        // ready(true) is called at once.
        if (level == PageLevel.PRIMARY) {
            secondaryAwaitingPage = null
            val transition = secondaryWindowTransition
            if (
                secondaryPresented &&
                transition != null &&
                transition.hasCaptureTarget() &&
                !transition.isWebMoving()
            ) {
                transition.changeContent(true, TrueCallbackRunner(ready))
            } else {
                ready(true)
            }
            return
        }
        // While another transition runs, a request is queued only if callbacks are already
        // waiting, no content change is running and the web view is not moving. The queued request
        // replaces the awaited page. In every other case it is refused with false.
        if (secondaryTransitionInFlight || secondaryWindowTransition?.isContentChanging() == true) {
            // A transition is already running: queue behind it when possible.
            val inFlightRoom = secondaryWindowTransition?.isContentChanging() == true
            if (secondaryPrepareCallbacks.isNotEmpty() &&
                !inFlightRoom &&
                secondaryWindowTransition?.isWebMoving() != true
            ) {
                secondaryAwaitingPage = page
                secondaryEntryPainted = false
                secondaryPrepareCallbacks += ready
            } else {
                ready(false)
            }
            return
        }
        // Already presented: the awaited page is updated only if one is still awaited, and the
        // caller is accepted at once.
        if (secondaryPresented) {
            if (secondaryAwaitingPage != null) {
                secondaryAwaitingPage = page
                secondaryEntryPainted = false
            }
            ready(true)
            return
        }

        val root = gestureRoot
        val parent = root?.parent as? ViewGroup
        // The gesture root must sit in a parent so that its position can be recorded and restored.
        if (root == null || parent == null || !isAdded) {
            ready(false)
            return
        }

        // From here on the request is in flight and its callback is queued, so every exit must end
        // in completeSecondaryPreparation.
        secondaryTransitionInFlight = true
        secondaryPrepareCallbacks += ready
        secondaryEntryPainted = false
        notifySecondaryLifecycle(WillEnterSecondaryDispatcher)
        try {
            val context = requireContext()
            // The dialog sends back presses to dispatchBack, so back behaves the same whether or
            // not the surface is in the dialog.
            val dialog = BackHandlingDialog(context, R.style.LiveSecondaryDialog) { dispatchBack() }
            val staging = FrameLayout(requireContext())
            val themeBackground =
                if (containerTheme == LiveTheme.LIGHT) R.color.live_container_bg_light else R.color.live_container_bg_dark
            staging.setBackgroundColor(ContextCompat.getColor(requireContext(), themeBackground))
            staging.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            dialog.setContentView(staging)

            val isRoom = page.equals("room", ignoreCase = true)
            // Room pages pass no activity window to the transition, and every other page passes
            // the host window.
            val window = if (isRoom) null else requireActivity().window
            // The default frame and web waits and window capture, and no snapshot view.
            val frameCallbacks = RoomDialogTransition.frameCallbacks
            val transition = RoomDialogTransition(
                staging, RoomDialogTransition.WindowFrameReference(frameCallbacks),
                RoomDialogTransition.WebFrameReference(frameCallbacks), null, window,
                RoomDialogTransition.DefaultWindowCapture.INSTANCE
            )
            // Only non-room pages wait for a rendered signal through secondaryAwaitingPage.
            secondaryAwaitingPage = if (!isRoom) page else null
            secondaryWindowTransition = transition
            transition.captureWindowThen {
                // By the time the capture finishes, the fragment may be gone or the root may have
                // moved. Either case restores instead of showing the dialog.
                if (isAdded && viewsReady && root.parent === parent) {
                    try {
                        secondaryDialog = dialog
                        dialog.window?.let { dialogWindow ->
                            WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                            dialogWindow.setWindowAnimations(0)
                            dialogWindow.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                            )
                            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialogWindow.setLayout(MATCH_PARENT, MATCH_PARENT)
                            dialogWindow.statusBarColor = Color.TRANSPARENT
                            dialogWindow.navigationBarColor = Color.TRANSPARENT
                            val controller = WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView)
                            // A light theme draws dark system bar icons.
                            val lightTheme = containerTheme == LiveTheme.LIGHT
                            controller.isAppearanceLightStatusBars = lightTheme
                            controller.isAppearanceLightNavigationBars = lightTheme
                            controller.systemBarsBehavior =
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                        // The original parent, index and params are recorded after show and before
                        // the move, so a restore can put the root back where it was.
                        dialog.show()
                        originalSurfaceParent = parent
                        originalSurfaceIndex = parent.indexOfChild(root)
                        originalSurfaceLayoutParams = root.layoutParams
                        secondaryPresented = true
                        // Once the dialog window is shown, move the fragment's surface into it.
                        transition.moveSurface {
                            // The state is checked again after the move, since a dismiss or
                            // teardown can run while the move is in flight.
                            if (
                                !isAdded ||
                                !viewsReady ||
                                !secondaryPresented ||
                                secondaryDialog !== dialog ||
                                root.parent !== parent
                            ) {
                                restoreSurfaceToFragment(notifyLifecycle = false)
                                return@moveSurface
                            }
                            // A matching rendered signal that arrived while the move was in flight
                            // only set secondaryEntryPainted. The runner replays it once the
                            // surface is in the dialog.
                            SecondaryPresentRunner(parent, root, staging, this, page).invoke()
                        }
                        return@captureWindowThen
                    } catch (e: Throwable) {
                        LiveLogger.error(
                            TAG,
                            "secondary full-screen presentation failed",
                            e,
                        )
                        restoreSurfaceToFragment(notifyLifecycle = false)
                        return@captureWindowThen
                    }
                }
                restoreSurfaceToFragment(notifyLifecycle = false)
            }
        } catch (e: Throwable) {
            LiveLogger.error(
                TAG,
                "secondary full-screen presentation failed",
                e,
            )
            // Outer failure, raised before the capture callback was set up: the surface is
            // restored and any callbacks still queued are completed with false.
            restoreSurfaceToFragment(notifyLifecycle = false)
            secondaryTransitionInFlight = false
            completeSecondaryPreparation(false)
        }
    }

    internal fun completeSecondaryPreparation(accepted: Boolean) {
        // The list is copied and cleared before any callback runs, so a callback that queues a new
        // request is not run or dropped in this pass. A throwing callback is logged and the rest
        // still run.
        val callbacks = secondaryPrepareCallbacks.toList()
        secondaryPrepareCallbacks.clear()
        callbacks.forEach { callback ->
            runCatching { callback(accepted) }.onFailure {
                LiveLogger.error(TAG, "secondary continuation failed", it)
            }
        }
    }

    /** Called when the page reports that [page] has rendered. Only the exact
     * current page and room state is accepted. */
    fun onSecondaryPageRendered(page: String, roomVisible: Boolean) {
        // Stale signals are dropped: the page and room flag must match the current route state
        // exactly.
        if (page != screenCapturePage || roomVisible != screenCaptureRoomVisible) return
        secondaryAwaitingPage?.let { expectedPage ->
            if (page != expectedPage) return
        }
        // While the surface is still moving, a signal only marks that the page painted, and the
        // move continues.
        if (secondaryAwaitingPage != null && secondaryTransitionInFlight) {
            secondaryEntryPainted = true
            return
        }
        secondaryAwaitingPage = null

        // A host return is finished once the return page has rendered.
        if (hostSecondaryClosePending &&
            page == hostSecondaryReturnPoint?.page) {
            dismissSecondaryPresentation()
            return
        }
        if (roomVisible && screenCaptureRoomVisible && roomEntryPresentation.pending() == null) {
            secondaryWindowTransition?.completeWebTransition(webView)
        }
        // A pending room entry stops all further handling, so the presentation stays as it is.
        if (roomEntryPresentation.pending() != null) return

        if (currentPageLevel() == PageLevel.PRIMARY) {
            dismissSecondaryPresentation()
            return
        }

        // A secondary page rendered with no dialog shown: the presentation is prepared now, and
        // the web step completes once it is ready.
        if (usesSdkFullScreenSecondary() && !secondaryPresented) {
            prepareSecondaryPresentation(page) { ready ->
                if (ready) secondaryWindowTransition?.completeWebTransition(webView)
            }
            return
        }

        // For non-room pages the WebView is removed from the transition before its web step
        // completes.
        if (!roomVisible) {
            secondaryWindowTransition?.removeWebView(webView)
        }
        secondaryWindowTransition?.takeIf { it.hasCaptureTarget() }?.completeWebTransition(webView)
    }

    internal fun openHostSecondaryRoute(route: String): Boolean {
        // Only HOME with full-screen secondaries handles host routes, and "recharge" is the only
        // route. A repeat while the route is open or closing returns true and does nothing.
        if (!usesSdkFullScreenSecondary() || !isAdded || !viewsReady) return false
        if (containerPage != ContainerPage.HOME) return false
        return when (route) {
            "recharge" -> {
                if (hostOpenedSecondaryRoot || hostSecondaryClosePending) return true
                // The current history index, URL and route key are saved, so a later close can
                // return to this exact entry. With no current history item the route is refused.
                val history = webView.copyBackForwardList()
                val currentUrl = history.currentItem?.url ?: return false
                hostSecondaryReturnPoint =
                    SecondaryReturnPoint(history.currentIndex, currentUrl, screenCapturePage)
                hostOpenedSecondaryRoot = true
                // The first lambda starts preparation. The second sets the host entry marker and
                // moves to the recharge hash, but only if the views exist and the host-opened flag
                // still holds. The third clears the flag and the return point.
                PrepareGate.runPrepared(
                    { onReady -> prepareSecondaryPresentation(route, onReady) },
                    {
                        if (isAdded && viewsReady && hostOpenedSecondaryRoot) {
                            webView.evaluateJavascript(
                                "(function(){window.__LIVE_HOST_ENTRY__='recharge';" +
                                    "try{sessionStorage.setItem('__LIVE_HOST_ENTRY__','recharge')}catch(e){}" +
                                    "location.hash='#/recharge?host=1';})();",
                                null
                            )
                        }
                    },
                    {
                        hostOpenedSecondaryRoot = false
                        hostSecondaryReturnPoint = null
                    }
                )
            }
            else -> false
        }
    }

    private fun clearHostSecondaryEntry() {
        // Only a host-opened entry has a marker to clear. It is removed from sessionStorage and
        // from the window object.
        if (!hostOpenedSecondaryRoot) return
        hostOpenedSecondaryRoot = false
        webView.evaluateJavascript(
            "(function(){try{sessionStorage.removeItem('__LIVE_HOST_ENTRY__');}catch(e){}" +
                "window.__LIVE_HOST_ENTRY__='';})();",
            null
        )
    }

    private fun dismissSecondaryAfterPrimaryPaint(page: String) {
        if (!secondaryPresented || !usesSdkFullScreenSecondary()) return
        // Fallback if the page's rendered signal never comes. After 300 ms the dialog is
        // dismissed, but only if no later prepare, restore or secondary update changed the token,
        // the dialog is still shown, no page is awaited and the level is still primary.
        val token = ++secondaryDismissToken
        gestureRoot?.postDelayed({
            if (
                token != secondaryDismissToken ||
                !secondaryPresented ||
                secondaryAwaitingPage != null ||
                currentPageLevel() != PageLevel.PRIMARY
            ) {
                return@postDelayed
            }
            LiveLogger.warn(
                TAG,
                "secondary rendered signal timeout page=$page",
            )
            dismissSecondaryPresentation()
        }, SECONDARY_RENDER_FALLBACK_MS)
    }

    private fun dismissSecondaryPresentation() {
        val transition = secondaryWindowTransition
        // A dismiss during the web move is ignored, so the view is not pulled out of the window
        // mid-move.
        if (transition?.isWebMoving() == true) return
        if (!secondaryPresented) {
            // Not shown yet but still being set up: the setup is abandoned and the host is told of
            // the exit.
            if (secondaryTransitionInFlight && secondaryWindowTransition != null) {
                notifySecondaryLifecycle(WillExitSecondaryDispatcher)
                restoreSurfaceToFragment(notifyLifecycle = true)
            }
            return
        }
        // A dismiss already started (in flight with no transition object) is not started twice.
        if (secondaryTransitionInFlight && secondaryWindowTransition == null) return
        secondaryTransitionInFlight = true
        notifySecondaryLifecycle(WillExitSecondaryDispatcher)
        restoreSurfaceToFragment(notifyLifecycle = true)
    }

    internal fun notifySecondaryLifecycle(block: (LiveContainerCallback) -> Unit) {
        val callback = LiveSdk.callback() ?: return
        // A throwing host callback is logged as unavailable and does not stop the dismiss.
        runCatching { block(callback) }.onFailure {
            LiveLogger.warn(
                TAG,
                "Host secondary lifecycle callback unavailable",
            )
        }
    }

    internal fun recoverSurfaceAfterWindowMove() {
        // Layout runs now. The post then runs after that layout, resyncs the room video cover,
        // refreshes the center room and refreshes RTC surfaces, since the views have changed
        // windows.
        val root = gestureRoot ?: return
        root.requestLayout()
        root.invalidate()
        feedPager?.requestLayout()
        feedPager?.invalidate()
        root.post {
            if (!isAdded || !viewsReady) return@post
            if (isInRoomMode()) {
                syncRoomVideoLayerForCurrentStream()
                feedController?.centerRoom()?.let { room ->
                    feedController?.refreshRoom(room)
                }
            }
            LiveSdk.rtc().refreshVideoSurfaces()
        }
    }

    private fun moveSurfaceToOriginalParent(surface: View, parent: ViewGroup) {
        if (surface.parent === parent) return
        (surface.parent as? ViewGroup)?.removeView(surface)
        // The recorded index is clamped to the parent's current child count. For example, a saved
        // index 3 with 2 children inserts at 2, the end.
        val index = originalSurfaceIndex.coerceIn(0, parent.childCount)
        parent.addView(surface, index, originalSurfaceLayoutParams ?: ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun restoreSurfaceToFragment(notifyLifecycle: Boolean) {
        // Any restore cancels a pending delayed dismiss. With nothing presented or recorded, only
        // the in-flight flag is cleared.
        secondaryDismissToken++
        if (!secondaryPresented && secondaryDialog == null &&
            originalSurfaceParent == null && secondaryWindowTransition == null
        ) {
            secondaryTransitionInFlight = false
            return
        }
        val root = gestureRoot
        val originalParent = originalSurfaceParent
        val transition = secondaryWindowTransition
        // With host notification and a transition, the WebView is moved through the transition.
        // The first callback puts the surface back, and the second finishes the dismiss.
        if (notifyLifecycle && transition != null && root != null && originalParent != null) {
            val decorView = activity?.window?.decorView
            transition.moveWebView(
                webView,
                {
                    moveSurfaceToOriginalParent(root, originalParent)
                    ViewCompat.requestApplyInsets(root)
                    recoverSurfaceAfterWindowMove()
                },
                { finishSecondaryDismiss(notifyLifecycle = true) },
                decorView,
            )
            return
        }
        if (root != null && originalParent != null) {
            moveSurfaceToOriginalParent(root, originalParent)
        }
        finishSecondaryDismiss(notifyLifecycle = notifyLifecycle)
    }

    private fun finishSecondaryDismiss(notifyLifecycle: Boolean) {
        secondaryAwaitingPage = null
        secondaryEntryPainted = false
        // The transition is destroyed before the dialog is dismissed. Queued prepares get false
        // and the host return state is cleared. Insets and visibility are recomputed because the
        // surface is back in the fragment's window and secondaryPresented is now false.
        secondaryWindowTransition?.destroy()
        secondaryWindowTransition = null
        secondaryPresented = false
        secondaryDialog?.dismiss()
        secondaryDialog = null
        originalSurfaceParent = null
        originalSurfaceIndex = -1
        originalSurfaceLayoutParams = null
        secondaryTransitionInFlight = false
        completeSecondaryPreparation(false)
        hostSecondaryClosePending = false
        hostSecondaryReturnPoint = null
        gestureRoot?.let { ViewCompat.requestApplyInsets(it) }
        syncHostVisibility()
        recoverSurfaceAfterWindowMove()
        if (notifyLifecycle) {
            notifySecondaryLifecycle(::notifyExitSecondary)
            LiveLogger.info(TAG, "secondary full-screen dismissed")
        }
    }

    private fun currentPageLevel(): PageLevel {
        // A pending room entry always counts as secondary, whatever the route says.
        if (roomEntryPresentation.pending() != null) return PageLevel.SECONDARY
        return PageLevelResolver.INSTANCE.resolveLevel(
            containerPage,
            screenCapturePage,
            screenCaptureRoomVisible,
            false,
        )
    }

    private fun coverBeforeRoomExit(changeContent: () -> Unit) {
        // The target level is computed as if the room were no longer visible. An active transition
        // changes content toward that level before running changeContent, and without one it runs
        // at once.
        val toPrimary =
            PageLevelResolver.INSTANCE.resolveLevel(containerPage, screenCapturePage, false, false) == PageLevel.PRIMARY
        val transition = secondaryWindowTransition
        if (transition != null) {
            transition.changeContent(toPrimary, changeContent)
        } else {
            changeContent()
        }
    }

    internal fun cancelPendingRoomEntry(entryId: String, message: String? = null) {
        // cancel returns null when this entry is no longer pending, which makes repeated cancels
        // do nothing.
        val entry = roomEntryPresentation.cancel(entryId) ?: return
        coverBeforeRoomExit {
            bridge.emitEvent(
                "live_room_entry_cancelled",
                mapOf("entryId" to entryId, "message" to message),
            )
            // An entry started from a room is handed back to the coordinator. Otherwise the route
            // state is recomputed with its current values.
            if (entry.fromRoom) {
                roomCoordinator?.abortPendingEntry()
                return@coverBeforeRoomExit
            }
            updateScreenCaptureState()
        }
    }

    internal fun updateScreenCaptureState(
        page: String = screenCapturePage,
        roomVisible: Boolean = screenCaptureRoomVisible,
    ) {
        screenCapturePage = page
        screenCaptureRoomVisible = roomVisible
        // A secondary level cancels a pending delayed dismiss and prepares the dialog if needed,
        // with a no-op continuation. A primary level clears the host recharge marker and schedules
        // the fallback dismiss. Insets follow because the top and bottom values depend on the page
        // level.
        if (currentPageLevel() == PageLevel.SECONDARY) {
            secondaryDismissToken++
            if (usesSdkFullScreenSecondary() && !secondaryPresented) {
                prepareSecondaryPresentation(page)
            }
        } else {
            clearHostSecondaryEntry()
            dismissSecondaryAfterPrimaryPaint(page)
        }
        notifyHostPageLevel()
        gestureRoot?.let { ViewCompat.requestApplyInsets(it) }
        syncScreenCaptureProtection(isResumed && !isHidden && !isRemoving)
    }

    private fun syncScreenCaptureProtection(visible: Boolean) {
        val host = activity ?: return
        // The dialog window follows the protection decision whether visible or not. A
        // LiveContainerActivity host handles the activity window itself.
        val protect = RoutePageFilter.INSTANCE.allowsPage(screenCapturePage, screenCaptureRoomVisible)
        secondaryDialog?.window?.let { window ->
            if (protect) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        if (host is LiveContainerActivity) {
            host.setScreenCaptureProtected(protect)
            ownsSecureWindowFlag = false
            return
        }
        val window = host.window
        // Four cases. Protection off clears only a flag this fragment added. On and visible adds
        // the flag if it is absent and takes ownership. On and visible with the flag already set
        // by someone else leaves it alone and unowned. On and not visible clears an owned flag.
        if (!protect) {
            if (ownsSecureWindowFlag) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                ownsSecureWindowFlag = false
            }
        } else if (visible) {
            if (!ownsSecureWindowFlag) {
                if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    ownsSecureWindowFlag = true
                }
            }
        } else if (ownsSecureWindowFlag) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            ownsSecureWindowFlag = false
        }
    }

    private fun resolveAndLoadEntry() {
        // The application context is captured here because the load runs on the IO dispatcher.
        val appContext = requireContext().applicationContext
        // Each call takes a new generation. A result with a stale generation or gone views is
        // dropped, so only the latest resolve loads. A failed resolve (no API host answered)
        // shows the load guard's cover, as a failed main-frame load does.
        val generation = ++entryLoadGeneration
        LiveSdk.scope().launch(Dispatchers.IO) {
            runCatching { EntryPageLoader(appContext, this@LiveContainerFragment, generation).load() }.onFailure {
                LiveLogger.error(TAG, "entry resolve failed", it)
                withContext(Dispatchers.Main) {
                    if (viewsReady && generation == entryLoadGeneration) pageLoadGuard?.onMainFrameError(containerPage.rootRoute)
                }
            }
        }
    }

    internal fun enterLiveModuleIfNeeded(versionInfo: VersionInfo) {
        // Only HOME enters the live module, and only once per instance.
        if (containerPage == ContainerPage.HOME && !liveModuleEntryStarted) {
            liveModuleEntryStarted = true
            LiveSdk.scope().launch(Dispatchers.IO) {
                LiveSdk.enterLiveModule(versionInfo)
            }
        }
    }

    fun copyUriToCache(uri: Uri): String? {
        val resolver = requireContext().contentResolver
        val mime = resolver.getType(uri).orEmpty()
        // Decided by substring of the MIME type. For example, image/png gives png, and a null or
        // unlisted type gives jpg.
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            mime.contains("gif") -> "gif"
            else -> "jpg"
        }
        val dir = File(requireContext().cacheDir, "live_pick")
        dir.mkdirs()
        // Files are named by the current millisecond under cacheDir/live_pick.
        val out = File(dir, "img_${System.currentTimeMillis()}.$ext")
        // A null input stream returns null. Read and write exceptions reach the caller.
        resolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        return out.absolutePath
    }

    private fun ensureMediaPermissionThenPick() {
        if (hasMediaPermission()) {
            launchImagePicker()
        } else {
            requestMediaPermission.launch(mediaPermission())
        }
    }

    private fun launchImagePicker() {
        // Launch failures, such as no activity to handle the request, report (null, null) at once.
        val launched = runCatching { pickImageLauncher.launch("image/*") }
        if (launched.isFailure) {
            val callback = pendingPickCallback
            pendingPickCallback = null
            callback?.invoke(null, null)
        }
    }

    private fun hasMediaPermission(): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), mediaPermission()) == PackageManager.PERMISSION_GRANTED

    private fun mediaPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    private fun dispatchStandaloneBack(root: String = containerPage.rootRoute) {
        // 'close' at the page's root or when the page cannot handle back itself.
        val js =
            "(function(){" +
                "var hash=(location.hash||'').replace(/^#/,'').split('?')[0];" +
                "if(hash.charAt(0)!=='/')hash='/'+hash;" +
                "if(!hash||hash==='/')return 'close';" +
                "var root='$root';" +
                "if(hash===root||hash===root+'/')return 'close';" +
                "try{if(window.LiveSpa&&LiveSpa.handleBack){" +
                    "return LiveSpa.handleBack()?'1':'0';}}catch(e){}" +
                "return 'close';})();"
        webView.evaluateJavascript(js) { result ->
            val value = result?.trim()?.removeSurrounding("\"") ?: "close"
            if (value != "1") {
                activity?.runOnUiThread {
                    if (!isAdded || !viewsReady) return@runOnUiThread
                    performClose()
                }
            }
        }
    }

    private fun performClose() {
        val host = activity ?: return
        host.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            if (hostSecondaryClosePending) return@runOnUiThread
            // A host-opened recharge page closes by returning to its saved history entry rather
            // than closing the container.
            if (hostOpenedSecondaryRoot && usesSdkFullScreenSecondary()) {
                hostSecondaryClosePending = true
                clearHostSecondaryEntry()
                val point = hostSecondaryReturnPoint
                val list = webView.copyBackForwardList()
                // The saved index is used only if it still lies within the current history.
                val targetUrl = point?.historyIndex?.takeIf { it in 0 until list.size }
                    ?.let { list.getItemAtIndex(it)?.url }
                // A delta of 0 is already at the return entry, so the dialog is dismissed. null
                // means no usable offset, and the saved URL (or "#/") is loaded through
                // location.replace. Any other delta moves through history.
                when (val delta = point?.findHistoryOffset(list.currentIndex, targetUrl)) {
                    0 -> dismissSecondaryPresentation()
                    null -> {
                        val target = point?.url ?: "#/"
                        // JSONObject.quote turns the URL into a quoted JavaScript string literal.
                        val literal = JSONObject.quote(target)
                        webView.evaluateJavascript("location.replace($literal);", null)
                    }
                    else -> webView.goBackOrForward(delta)
                }
                return@runOnUiThread
            }
            if (finishHostOnClose) {
                host.finish()
            } else {
                // Embedded: leave the room, then let the host decide what closing means.
                if (isInRoomMode()) {
                    // Embedded: an open room is exited first, then the host callback decides what
                    // closing means.
                    roomCoordinator?.exitRoom(true)
                }
                LiveSdk.callback()?.onRequestClose()
            }
        }
    }

    private fun attachNativeFeed(root: View) {
        val pager: LiveFeedPager? = root.findViewById(R.id.live_feed_pager)
        feedPager = pager
        val player = PlayerController()
        playerController = player
        // The controller gets the pager, the player and false.
        val feed = LiveFeedController(pager!!, player, false)
        feedController = feed
        val coordinator = RoomCoordinator(feed, player)
        roomCoordinator = coordinator
        LiveSdk.setRoomCoordinator(coordinator)
        feed.setOnCenterRoomChanged { room: LiveRoom, index: Int ->
            coordinator.onCenterRoomChanged(room, index)
        }
        // Center changes go to the coordinator, and index changes go to the page.
        feed.setOnIndexChanged { room: LiveRoom, index: Int ->
            emitFeedIndexChanged(index, room.id)
        }
        feed.setOnRoomClosed { room: LiveRoom, index: Int ->
            bridge.emitEvent(
                "live_feed_room_closed",
                mapOf(
                    "roomId" to room.id,
                    "index" to index,
                    "isLive" to false,
                    "source" to "access_status",
                ),
            )
        }
        feed.setOnRoomTapped { room: LiveRoom, index: Int ->
            coordinator.enterRoom(room, index)
        }
        // The room's full-screen request goes through the same prepare path as pages, and the
        // coordinator receives the result.
        coordinator.setOnSecondaryRequested {
            prepareSecondaryPresentation("room") { accepted ->
                roomCoordinator?.onSecondaryPrepared(accepted)
            }
        }
        // Mode changes relayer the pager, update room visibility in the route state and notify the
        // host by mode name.
        coordinator.setOnModeChanged { snap ->
            bridge.emitEvent("live_mode_changed", snap.toEventPayload())
            applyNativePagerLayerOrder(snap.mode)
            updateScreenCaptureState(roomVisible = snap.mode == LiveMode.ROOM)
            LiveSdk.callback()?.onModeChanged(snap.mode.name)
        }
        // A failed enter cancels any pending room entry with the message, then tells the page.
        coordinator.setOnEnterFailed { msg: String ->
            roomEntryPresentation.pending()?.let { cancelPendingRoomEntry(it.entryId, msg) }
            bridge.emitEvent("live_enter_failed", mapOf("message" to msg))
        }
        coordinator.setOnRoomError { room: LiveRoom, message: String, code: Int, isSwitch: Boolean ->
            val pending = roomEntryPresentation.pending()
            // A non-switch error during a pending entry only cancels that entry. Every other error
            // is traced, sent as an event and passed to window.__onLiveRoomError__ as sanitized
            // JSON.
            if (!isSwitch && pending != null) {
                cancelPendingRoomEntry(pending.entryId, message)
                return@setOnRoomError
            }
            LiveTrace.roomError(
                "bridge_inject",
                room.id,
                code,
                "host=" + room.hostName + " msg=" + message + " switch=" + isSwitch,
            )
            val stream = buildStreamPayload(room)
            bridge.emitEvent(
                "live_room_error",
                mapOf(
                    "roomId" to room.id,
                    "message" to message,
                    "code" to code,
                    "isSwitch" to isSwitch,
                    "overlay" to "ERROR",
                ),
            )
            val payload = JSONObject()
                .put("roomId", room.id)
                .put("message", message)
                .put("code", code)
                .put("isSwitch", isSwitch)
                .put("stream", stream)
            val js = "(function(){if(window.__onLiveRoomError__){window.__onLiveRoomError__(" +
                JsonSanitizer.sanitize(payload) + ");}})();"
            webView.evaluateJavascript(js, null)
        }
        coordinator.setOnEnterRoom { room: LiveRoom, session: RoomSession ->
            ensureRoomVideoLayer()
            feed.refreshRoom(room)
            // A page already on index.html or another URL gets a full room open. room.html only
            // receives a new payload.
            val url = webView.url ?: ""
            if (url.contains("index.html")) {
                openRoomPage(room, session)
                return@setOnEnterRoom
            }
            if (url.contains("room.html")) {
                reinjectRoomPayload(room, session)
                return@setOnEnterRoom
            }
            openRoomPage(room, session)
        }
        coordinator.setOnRoomSwitched { room: LiveRoom, session: RoomSession ->
            ensureRoomVideoLayer()
            reinjectRoomPayload(room, session)
        }
        coordinator.setOnExitRoom {
            // The content is covered or changed before the feed page returns.
            coverBeforeRoomExit { openFeedPage() }
        }
        coordinator.setOnResumeFeed {
            feed.resumeCenterPlayback()
        }
        feed.setOnCoversVisibleChanged { visible: Boolean ->
            feedCoversVisible = visible
            updateVideoSurfaceOrder()
        }
        feed.setOnPagerOffset { centerIndex: Int, offsetY: Float, pageHeight: Int, phase: String ->
            emitFeedPagerOffset(centerIndex, offsetY, pageHeight, phase)
        }
        feed.setOnPagerDrag { dragging: Boolean ->
            emitFeedPagerDrag(dragging)
        }
        feed.setOnRecommendsLoaded { rooms: List<LiveRoom> ->
            val event = "live_feed_loaded" to mapOf<String, Any?>(
                "count" to rooms.size,
                "centerIndex" to feed.centerIndex(),
            )
            // Stored so that onPageFinished sends it again to each newly loaded document.
            latestRecommendLoadEvent = event
            bridge.emitEvent(event.first, event.second)
        }
        feed.setOnRecommendsAppended { rooms: List<LiveRoom> ->
            bridge.emitEvent(
                "live_feed_appended",
                mapOf("count" to rooms.size, "total" to feed.rooms().size),
            )
        }
        feed.setOnLoadFailed { initial: Boolean ->
            val event = "live_feed_load_failed" to mapOf<String, Any?>(
                "initial" to initial,
                "reason" to "network",
            )
            // A failure replaces the stored event, so the replay always shows the latest outcome.
            latestRecommendLoadEvent = event
            bridge.emitEvent(event.first, event.second)
        }
        feed.setOnRefreshing { refreshing: Boolean ->
            bridge.emitEvent("live_feed_refreshing", mapOf("refreshing" to refreshing))
        }
        feed.setOnRoomUnavailable { _: LiveRoom ->
            roomCoordinator?.handleRoomUnavailable()
        }
        feed.setOnRoomsLoaded(RoomsLoadedCallback(feed, this))
        feed.setOnRoomsAppended(RoomsAppendedCallback(feed, this))
        LiveSdk.setModeProvider(ModeProvider(coordinator))
        LiveSdk.setRoomSelectHandler(RoomSelectHandler(coordinator))
        LiveSdk.setCoverVisibilityHandler(CoverVisibilityHandler(feed))
        feed.start()
        LiveSdk.setFeedTabVisibleListener { visible: Boolean ->
            view?.post {
                // Host tab visibility never re-shows the native feed surface.
                updateNativeFeedSurface(visible && NATIVE_FEED_SURFACE_ENABLED)
            }
        }
        LiveSdk.setPanelOpenListener { open: Boolean ->
            h5PanelBlocksPager = open
            applyPagerGestureBlock("live_setPanelOpen")
        }
        LiveSdk.setHorizontalGestureListener { owns: Boolean ->
            view?.post {
                if (isAdded && viewsReady) {
                    gestureRoot?.setSdkOwnsHorizontalGesture(owns)
                }
            }
        }
        LiveSdk.setTabSwipeListener { direction: String ->
            view?.post {
                // Host tab swipes are forwarded only on a visible, resumed, primary HOME page with
                // top tabs and no dialog, transition, panel, keyboard or load block. Only
                // "previous" and "next" map to a direction, and other strings are ignored. A
                // missing host method raises AbstractMethodError, which is ignored.
                if (usesHostTabSwipeCallback() && isAdded && viewsReady && isResumed &&
                    hostVisible && !isHidden && !isRemoving
                ) {
                    val current = view
                    if (current != null && current.isShown &&
                        currentPageLevel() == PageLevel.PRIMARY &&
                        !secondaryPresented && !secondaryTransitionInFlight &&
                        !h5PanelBlocksPager && !imeBlocksPager && !pageLoadFailed
                    ) {
                        val tabDirection = when (direction) {
                            "previous" -> LiveTabDirection.PREVIOUS
                            "next" -> LiveTabDirection.NEXT
                            else -> null
                        }
                        if (tabDirection != null) {
                            try {
                                LiveSdk.callback()?.onHostTabSwitchRequested(tabDirection)
                            } catch (e: AbstractMethodError) {
                                // Host callback without tab switching support.
                            }
                        }
                    }
                }
            }
        }
        LiveSdk.setRecommendRetryListener {
            view?.post {
                LiveLogger.info(TAG, "recommend retry requested visible=$feedSurfaceVisible")
                feed.reload()
            }
        }
        // Starting state: feed surface hidden, covers treated as hidden and feed-mode layering.
        updateNativeFeedSurface(false)
        applyVideoSurfaceOrder(false)
        applyNativePagerLayerOrder(LiveMode.FEED)
    }

    private fun ensureRoomVideoLayer() {
        syncRoomVideoLayerForCurrentStream()
    }

    internal fun openFeedPage() {
        // On index.html the page is asked to show the feed without reloading. Anywhere else
        // index.html is loaded under the base, and a blank base with no current URL does nothing.
        applyNativePagerLayerOrder(LiveMode.FEED)
        feedController?.centerRoom()?.let { room ->
            emitFeedIndexChanged(feedController?.centerIndex() ?: 0, room.id)
        }
        val url = webView.url
        if (url != null && url.contains("index.html")) {
            webView.evaluateJavascript(
                "(function(){if(window.LiveSpa&&LiveSpa.showFeed){LiveSpa.showFeed();}})();",
                null,
            )
            return
        }
        var baseUrl = h5BaseUrl
        if (baseUrl.isBlank()) {
            val current = webView.url ?: return
            baseUrl = current.substringBeforeLast('/') + "/"
        }
        webView.loadUrl(baseUrl + "index.html")
    }

    private fun openRoomPage(room: LiveRoom, session: RoomSession) {
        // With no dialog yet, preparation runs first, and this method calls itself again once
        // ready is true and the views still exist.
        if (usesSdkFullScreenSecondary() && !secondaryPresented) {
            prepareSecondaryPresentation("room") { ready ->
                if (ready && isAdded && viewsReady) {
                    openRoomPage(room, session)
                }
            }
            return
        }
        val payload = JsonSanitizer.sanitize(buildEnterPayload(room, session))
        var baseUrl = h5BaseUrl
        if (baseUrl.isBlank()) {
            val current = webView.url ?: return
            baseUrl = current.substringBeforeLast('/') + "/"
        }
        val roomUrl = baseUrl + "room.html"
        // The payload is sanitized JSON used as a JavaScript literal. The script hides the room
        // cover, marks room pages as streaming, saves the payload to sessionStorage and LiveNav,
        // then shows the room in the SPA if available or goes to room.html.
        val js = "(function(){var p=" + payload +
            ";var c=document.getElementById('room-cover');if(c){c.classList.remove('show','frosted');}" +
            "document.querySelectorAll('#room-pager .room-page').forEach(function(el){el.classList.add('streaming');});" +
            "try{sessionStorage.setItem('__LIVE_ENTER__',JSON.stringify(p));}catch(e){}" +
            "if(window.LiveNav&&LiveNav.saveEnter){LiveNav.saveEnter(p);}" +
            "if(window.LiveSpa&&LiveSpa.available&&LiveSpa.available()){LiveSpa.showRoom(p);return;}" +
            "location.href='" + roomUrl + "';})();"
        // Touches stop passing through and room layering is applied before the script runs.
        webView.setPassThroughTouches(false)
        applyNativePagerLayerOrder(LiveMode.ROOM)
        webView.evaluateJavascript(js, null)
    }

    private fun reinjectRoomPayload(room: LiveRoom, session: RoomSession) {
        val index = feedController?.centerIndex() ?: -1
        val rtcRoomId = LiveSdk.rtc().currentRoomId() ?: ""
        val rooms = feedController?.rooms()
        val feedWindow = if (rooms != null) {
            LiveTrace.describeWindow(rooms, index)
        } else {
            null
        }
        LiveTrace.roomPayload(
            event = "native_reinject",
            index = index,
            roomId = room.id,
            sessionId = session.sessionId,
            rtcRoomId = rtcRoomId,
            feedWindow = feedWindow ?: "",
            detail = "host=" + room.hostName,
        )
        // Same save steps as openRoomPage, but with no navigation. The SPA shows the room, or the
        // seamless switch hook receives the payload.
        val js = "(function(){var p=" + JsonSanitizer.sanitize(buildEnterPayload(room, session)) +
            ";try{sessionStorage.setItem('__LIVE_ENTER__',JSON.stringify(p));}catch(e){}" +
            "if(window.LiveNav&&LiveNav.saveEnter){LiveNav.saveEnter(p);}" +
            "if(window.LiveSpa&&LiveSpa.available&&LiveSpa.available()){LiveSpa.showRoom(p);return;}" +
            "if(window.__onSeamlessRoomSwitch__){window.__onSeamlessRoomSwitch__(p);}})();"
        webView.evaluateJavascript(js, null)
    }

    private fun emitFeedIndexChanged(index: Int, roomId: String) {
        // Trace fields: rtcRoomPlaying requires a non-blank RTC room id, while roomPlaying checks
        // the feed's room directly.
        val activeRtcRoom = LiveSdk.rtc().currentRoomId() ?: ""
        val feedNavContext = feedController?.navContext()?.key ?: ""
        LiveTrace.feedIndex(index, roomId)
        val localUid = LiveSdk.rtc().localUid() ?: ""
        val rtcRoomPlaying = activeRtcRoom.isNotBlank() && LiveSdk.rtc().isPlaying(activeRtcRoom)
        val roomPlaying = LiveSdk.rtc().isPlaying(roomId)
        LiveTrace.feedEmit(
            event = "bridge_index_emit",
            feedNavContext = feedNavContext,
            index = index,
            roomId = roomId,
            rtcRoomId = activeRtcRoom,
            localUid = localUid,
            rtcRoomPlaying = rtcRoomPlaying,
            roomPlaying = roomPlaying,
            detail = "mode=" + (roomCoordinator?.currentMode()?.name ?: ""),
        )
        bridge.emitEvent(
            "live_feed_index_changed",
            mapOf(
                "index" to index,
                "roomId" to roomId,
                "rtcRoomId" to activeRtcRoom,
                "feedNavContext" to feedNavContext,
            ),
        )
    }

    private fun emitFeedPagerDrag(dragging: Boolean) {
        bridge.emitEvent(
            "live_feed_pager_drag",
            mapOf(
                "dragging" to dragging,
                "offsetY" to (feedPager?.currentOffset() ?: 0f),
                "centerIndex" to (feedController?.centerIndex() ?: -1),
            ),
        )
    }

    private fun emitFeedPagerOffset(
        centerIndex: Int,
        offsetY: Float,
        pageHeight: Int,
        phase: String,
    ) {
        if (roomCoordinator?.currentMode() == LiveMode.ROOM) {
            syncRoomRtcDragOffset(offsetY, phase)
        }
        val now = SystemClock.uptimeMillis()
        // Events other than idle are limited to one per 16 ms, and idle is always sent. For
        // example, with the last send at 1000, a drag at 1010 is dropped, one at 1016 is sent and
        // an idle at 1017 is sent.
        if (phase != "idle" && now - lastFeedOffsetEmitMs < 16L) return
        lastFeedOffsetEmitMs = now
        bridge.emitEvent(
            "live_feed_pager_offset",
            mapOf(
                "centerIndex" to centerIndex,
                "offsetY" to offsetY,
                "pageHeight" to pageHeight,
                "phase" to phase,
            ),
        )
    }

    private var lastFeedOffsetEmitMs: Long = 0L
    /**
     * Starts at all zeros, so the first real inset values are always sent.
     */
    private var systemInsetsCssPx: Map<String, Any?> = ZERO_SYSTEM_INSETS

    private fun emitSystemInsets() {
        bridge.emitEvent("system_insets", systemInsetsCssPx)
    }

    private fun applyEdgeToEdge(theme: LiveTheme) {
        val hostActivity = activity ?: return
        if (theme == LiveTheme.DARK) {
            hostActivity.enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
            return
        }
        // Light theme: transparent status bar. The navigation bar style gets black at alpha 102 of
        // 255 as its second argument.
        hostActivity.enableEdgeToEdge(
            SystemBarStyle.light(0, 0),
            SystemBarStyle.light(0, Color.argb(102, 0, 0, 0)),
        )
    }

    /** Keeps the gift layer directly below the WebView. */
    private fun applyGiftLayerOrder() {
        // Bringing the gift layer forward first and then the WebView leaves the WebView on top
        // with the gift layer just under it.
        giftContainer?.bringToFront()
        webView.bringToFront()
    }

    /** Native pager visibility and layering for the given mode. */
    private fun applyNativePagerLayerOrder(mode: LiveMode) {
        val pager = feedPager
        pager?.let {
            // The pager shows while the feed surface is visible, or always in room mode.
            it.visibility = if (feedSurfaceVisible || mode == LiveMode.ROOM) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        webView.alpha = 1f
        // Every mode change clears the page panel block. The remaining block comes from the
        // keyboard and load-failure flags.
        h5PanelBlocksPager = false
        webView.setPanelBlocksPassThrough(imeBlocksPager || pageLoadFailed)
        webView.setPassThroughTouches(false)
        webView.setRoomChromePassThrough(false)
        gestureRoot?.panelBlocksPager = imeBlocksPager || pageLoadFailed
        if (mode == LiveMode.ROOM) {
            LiveSdk.rtc().setFeedVideoPaused(false)
            syncRoomVideoLayerForCurrentStream()
        }
        // The screen stays on only in room mode.
        applyKeepScreenOn(mode == LiveMode.ROOM)
        syncPagerVerticalIntercept(mode)
        gestureRoot?.setPagerView(pager)
        applyGiftLayerOrder()
        gestureRoot?.invalidate()
    }

    private fun syncPagerVerticalIntercept(mode: LiveMode) {
        // The root intercepts vertical drags for the pager only while the pager can show.
        val active = feedSurfaceVisible || mode == LiveMode.ROOM
        gestureRoot?.setInterceptVerticalForPager(active)
        LiveTrace.note(
            "intercept_sync",
            "active=$active feedVisible=$feedSurfaceVisible mode=$mode panelBlock=${gestureRoot?.panelBlocksPager}",
        )
    }

    private fun syncRoomVideoLayerForCurrentStream() {
        // The center cover stays visible until the center room's stream is ready. The pager is
        // forced visible because it holds that cover.
        val ready = roomCenterStreamReady()
        feedController?.setCenterCoverVisible(!ready)
        feedPager?.visibility = View.VISIBLE
        applyVideoSurfaceOrder(!ready)
    }

    private fun roomCenterStreamReady(): Boolean {
        // False when there is no center room or no player.
        val room = feedController?.centerRoom() ?: return false
        val rtc = playerController ?: return false
        return rtc.isStreamReady(room.id)
    }

    /** Keeps the RTC container unshifted during pager drags in room mode. */
    private fun syncRoomRtcDragOffset(offsetY: Float, phase: String) {
        if (roomCoordinator?.currentMode() != LiveMode.ROOM) return
        rtcContainer.translationY = 0f
    }

    private fun applyVideoSurfaceOrder(coversVisible: Boolean) {
        // Pager, then gift layer, then WebView from bottom to top. RTC surfaces refresh only when
        // the covers are hidden.
        feedPager?.bringToFront()
        if (!coversVisible) LiveSdk.rtc().refreshVideoSurfaces()
        applyGiftLayerOrder()
    }

    private fun updateVideoSurfaceOrder() {
        applyVideoSurfaceOrder(feedCoversVisible)
    }

    private fun updateNativeFeedSurface(feedTabVisible: Boolean) {
        feedSurfaceVisible = feedTabVisible
        val inRoomMode = isInRoomMode()
        // Room mode always shows the pager and keeps feed video running. A visible feed tab
        // resumes center playback. In every other case feed video pauses.
        val show = feedTabVisible || inRoomMode
        feedPager?.let { pager ->
            pager.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                pager.requestLayout()
                pager.invalidate()
            }
        }
        if (inRoomMode) {
            LiveSdk.rtc().setFeedVideoPaused(false)
            applyVideoSurfaceOrder(false)
        } else if (feedTabVisible) {
            LiveSdk.rtc().setFeedVideoPaused(false)
            val controller = feedController
            if (controller != null) {
                controller.resumeCenterPlayback()
            } else {
                LiveTrace.feedResumeSkipped("no_controller")
            }
            applyVideoSurfaceOrder(feedCoversVisible)
            applyGiftLayerOrder()
        } else {
            LiveSdk.rtc().setFeedVideoPaused(true)
        }
        syncPagerVerticalIntercept(if (inRoomMode) LiveMode.ROOM else LiveMode.FEED)
    }

    fun setNativeFeedSurfaceVisible(visible: Boolean) {
        // Public entry point. The gift layer is reordered again after the surface update.
        updateNativeFeedSurface(visible)
        applyGiftLayerOrder()
    }

    private fun applyKeepScreenOn(enabled: Boolean) {
        val window = activity?.window ?: return
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun isInRoomMode(): Boolean = roomCoordinator?.currentMode() == LiveMode.ROOM

    companion object {
        private const val ARG_EMBED_MODE = "extra_embed_mode"
        private const val ARG_FINISH_HOST_ON_CLOSE = "finish_host_on_close"
        private const val ARG_NAVIGATION_MODE = "extra_navigation_mode"
        private const val ARG_PAGE = "extra_page"
        private const val ARG_SECONDARY_PRESENTATION = "extra_secondary_presentation"
        private const val ARG_THEME = "extra_theme"
        /**
         * Delay before the fallback dismiss when no rendered signal arrives.
         */
        private const val SECONDARY_RENDER_FALLBACK_MS = 300L
        private const val TAG = "LiveContainerFragment"
        /**
         * While false, the feed-tab listener can never show the native feed surface.
         */
        private const val NATIVE_FEED_SURFACE_ENABLED = false
        private val ZERO_SYSTEM_INSETS: Map<String, Any?> = mapOf(
            "top" to 0,
            "right" to 0,
            "bottom" to 0,
            "left" to 0,
        )

        /**
         * Default values are left out of the bundle because onCreate falls back to the same
         * defaults. finishHostOnClose is always stored, and a null theme means
         * LiveSdk.defaultTheme().
         */
        fun newInstance(
            theme: LiveTheme? = null,
            finishHostOnClose: Boolean = true,
            page: ContainerPage = ContainerPage.HOME,
            navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES,
            embedMode: EmbedMode = EmbedMode.BOTTOM_TABS,
            secondaryPresentation: SecondaryPresentation = SecondaryPresentation.AUTOMATIC,
        ): LiveContainerFragment {
            val fragment = LiveContainerFragment()
            val bundle = Bundle()
            if (theme != null) {
                bundle.putString(ARG_THEME, theme.name)
            }
            if (page != ContainerPage.HOME) {
                bundle.putString(ARG_PAGE, page.name)
            }
            if (navigationMode != NavigationMode.HEADER_ENTRIES) {
                bundle.putString(ARG_NAVIGATION_MODE, navigationMode.name)
            }
            if (embedMode != EmbedMode.BOTTOM_TABS) {
                bundle.putString(ARG_EMBED_MODE, embedMode.name)
            }
            if (secondaryPresentation != SecondaryPresentation.AUTOMATIC) {
                bundle.putString(ARG_SECONDARY_PRESENTATION, secondaryPresentation.name)
            }
            bundle.putBoolean(ARG_FINISH_HOST_ON_CLOSE, finishHostOnClose)
            fragment.arguments = bundle
            return fragment
        }
    }
}
