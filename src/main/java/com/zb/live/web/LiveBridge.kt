package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.lease.LiveSdk
import app.logging.LoggerHolder
import com.zb.live.sdk.LiveTheme
import json.JsonSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.LiveRoom
import org.json.JSONObject
import version.VersionInfo

/**
 * The page bridge. Native to page: events as window.LiveBridge.onNativeEvent({event, data}). Page to
 * native: window.NativeBridge.postMessage(JSON {action, params, callbackId}), run on the UI thread
 * against the handlers LiveSdk holds; actions that answer reply with the event native_callback
 * {callbackId, ...result}.
 */
class LiveBridge(private val webView: LiveWebView) {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var versionInfo: VersionInfo? = null

    /** The web package's version, or the app's own until the entry's version is known. */
    fun getVersionInfo(): VersionInfo = versionInfo ?: VersionInfo.app(webView.context)

    fun setVersionInfo(info: VersionInfo) {
        versionInfo = info
    }

    /** Callable from any thread; the script runs on the WebView's (main) thread. */
    fun emitEvent(event: String, data: Map<String, Any?>) {
        val payload = JsonSanitizer.sanitize(JSONObject().put("event", event).put("data", JSONObject(data)))
        val js = "window.LiveBridge&&window.LiveBridge.onNativeEvent&&window.LiveBridge.onNativeEvent($payload);"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null)
        } else {
            main.post { webView.evaluateJavascript(js, null) }
        }
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        val message = runCatching { JSONObject(json) }.getOrElse {
            LoggerHolder.warn(TAG, "bad bridge message: $json")
            return
        }
        main.post {
            dispatch(message.optString("action"), message.optJSONObject("params") ?: JSONObject(),
                message.optString("callbackId"))
        }
    }

    private fun dispatch(action: String, params: JSONObject, callbackId: String) {
        val reply = { result: Map<String, Any?> ->
            if (callbackId.isNotEmpty()) emitEvent("native_callback", mapOf("callbackId" to callbackId) + result)
        }
        val sdk = LiveSdk
        when (action) {
            "app_close" -> sdk.closeHandler?.invoke()
            "app_back" -> reply(mapOf("handled" to sdk.handleBackPress()))
            "app_setTheme" -> sdk.applyTheme(if (params.optString("theme") == "dark") LiveTheme.DARK else LiveTheme.LIGHT)
            "app_setSystemBarsHidden" -> sdk.systemBarsHandler?.invoke(params.optBoolean("hidden"))
            "app_refreshLayout" -> sdk.layoutRefreshHandler?.invoke()
            "app_pickImage" -> sdk.imagePicker().pick { path, error -> reply(mapOf("path" to path, "error" to error)) }
            "app_openPay" -> sdk.openPayPage(params.optString("url"))
            "app_openHostRoute" ->
                reply(mapOf("opened" to (sdk.hostRouteOpener?.invoke(params.optString("route")) == true)))
            "app_prepareSecondary" -> sdk.secondaryPrepareHandler?.invoke(params.optString("page")) { ready ->
                reply(mapOf("ready" to ready))
            }
            "app_secondaryRendered" ->
                sdk.secondaryRenderedHandler?.invoke(params.optString("page"), params.optBoolean("roomVisible"))
            "app_screenCapturePage" ->
                sdk.screenCaptureHandler?.invoke(params.optString("page"), params.optBoolean("inRoom"))
            "auth_refreshSession" -> sdk.scope().launch {
                val ok = runCatching {
                    sdk.sessionProvider().refreshToken()
                    val session = sdk.sessionProvider().sessionJson()
                    withContext(Dispatchers.Main) { sdk.sessionInjector?.invoke(session) }
                }.onFailure { LoggerHolder.warn(TAG, "session refresh failed", it) }.isSuccess
                reply(mapOf("ok" to ok))
            }
            "live_setPanelOpen" -> sdk.panelOpenListener?.invoke(params.optBoolean("open"))
            "live_setHorizontalGesture" -> sdk.horizontalGestureListener?.invoke(params.optBoolean("owns"))
            "live_tabSwipe" -> sdk.tabSwipeListener?.invoke(params.optString("direction"))
            "live_setFeedTabVisible" -> sdk.feedTabVisibleListener?.invoke(params.optBoolean("visible"))
            "live_recommendRetry" -> sdk.recommendRetryListener?.invoke()
            "live_roomEntryBegin" ->
                sdk.roomEntryBeginHandler?.invoke(params.optString("entryId"), params.optBoolean("fromRoom"))
            "live_roomEntry" -> sdk.roomEntryActionHandler?.invoke(params.optString("action"),
                params.optString("entryId")) { ok -> reply(mapOf("ok" to ok)) }
            "live_openFeed" -> sdk.openFeedHandler?.invoke()
            "live_getMode" -> reply(mapOf("mode" to sdk.modeProvider?.invoke()?.name))
            "live_enterRoom" -> sdk.roomSelectHandler?.invoke(
                LiveRoom.fromPayload(params.getJSONObject("room")), params.optInt("index"))
            "live_setCoverVisible" -> sdk.coverVisibilityHandler?.invoke(params.optBoolean("visible"))
            "live_exitRoom" -> sdk.roomCoordinator?.exitRoom(true)
            else -> LoggerHolder.warn(TAG, "unknown bridge action: $action")
        }
    }

    private companion object {
        const val TAG = "LiveBridge"
    }
}
