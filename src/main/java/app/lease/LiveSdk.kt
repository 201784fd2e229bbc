package app.lease

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.WalletBalance
import kotlinx.coroutines.CoroutineScope
import model.LiveRoom
import org.json.JSONObject
import player.LiveRtc
import player.PlaybackState
import record.RecordEntry
import room.LiveMode
import room.RoomCoordinator
import version.VersionInfo

// SKELETON (runtime issue): the registry is real, services are being written.
object LiveSdk {
    class ImagePicker {
        @Volatile
        private var pickHandler: (((String?, String?) -> Unit) -> Unit)? = null

        fun setPickHandler(handler: (((String?, String?) -> Unit) -> Unit)?) {
            pickHandler = handler
        }

        /** Asks the container to pick an image; answers (null, "unavailable") without a container. */
        fun pick(callback: (String?, String?) -> Unit) {
            pickHandler?.invoke(callback) ?: callback(null, "unavailable")
        }
    }

    class ImStatus(val exists: Boolean, val started: Boolean, val connected: Boolean)

    class RuntimeConfig(val live: LiveConfig, private val apiBase: () -> String) {
        fun apiBase(): String = apiBase.invoke()
        fun baseUrl(): String = apiBase() + "/h5/index.html"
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

    // ---- being written (runtime issue) ----
    fun scope(): CoroutineScope = TODO()
    fun runtimeScope(): CoroutineScope = TODO()
    fun defaultTheme(): LiveTheme = TODO()
    fun applyTheme(theme: LiveTheme): Unit = TODO()
    fun resume(): Unit = TODO()
    fun start(context: Context, config: LiveConfig, theme: LiveTheme): Unit = TODO()
    fun shutdown(): Unit = TODO()
    fun config(): RuntimeConfig = TODO()
    fun isContainerActive(): Boolean = TODO()
    fun registerFragment(fragment: LiveContainerFragment): Boolean = TODO()
    fun claimOwner(fragment: LiveContainerFragment): Boolean = TODO()
    fun releaseOwner(fragment: LiveContainerFragment): Unit = TODO()
    fun attachContainer(activity: FragmentActivity, rtcContainer: ViewGroup, giftContainer: ViewGroup?): Boolean = TODO()
    fun detachContainer(activity: FragmentActivity): Unit = TODO()
    fun embeddedPageHandler(): ((String) -> Boolean)? = TODO()
    fun handleBackPress(): Boolean = TODO()
    fun setContainerCallback(callback: LiveContainerCallback?): Unit = TODO()
    fun callback(): LiveContainerCallback? = TODO()
    fun setEventEmitter(emitter: ((String, Map<String, Any?>) -> Unit)?): Unit = TODO()
    fun emit(event: String, data: Map<String, Any?>): Unit = TODO()
    fun flushPendingEvents(): Unit = TODO()
    fun setHostVisible(visible: Boolean): Unit = TODO()
    fun rtc(): LiveRtc = TODO()
    fun playbackState(): PlaybackState = TODO()
    fun sessionProvider(): SessionProvider = TODO()
    fun walletService(): WalletService = TODO()
    fun device(): Device = TODO()
    suspend fun enterRecord(action: RecordEntry): Boolean = TODO()
    fun imStatus(): ImStatus = TODO()
    suspend fun enterLiveModule(versionInfo: VersionInfo): Unit = TODO()
    fun openPayPage(url: String): Unit = TODO()
    fun onPayPageClosed(): Unit = TODO()
    /** Live-platform API (JSON over HTTP) against the selected host. */
    suspend fun api(method: String, path: String, body: JSONObject? = null): JSONObject = TODO()
    /** Room chat: join [roomId] (null leaves) for the room that was entered. */
    fun switchChatRoom(roomId: String?): Unit = TODO()
}
