/*
 * Carries messages between the live page and native code in both directions. Page calls to
 * postMessage arrive off the main thread and are parsed there. They are then posted to the main
 * looper, where dispatch maps each action to a LiveSdk handler or call. Answers and other events
 * go out through emitEvent as a sanitized script that runs on the main thread.
 */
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
    /**
     * Main-looper handler that moves page messages and off-thread events onto the UI thread, in
     * the order they were posted.
     */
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
        // For event "native_callback" and data {callbackId=7, ok=true}, this gives text such as
        // {"event":"native_callback","data":{"callbackId":"7","ok":true}}, with any <, > or &
        // inside strings escaped.
        val payload = JsonSanitizer.sanitize(JSONObject().put("event", event).put("data", JSONObject(data)))
        // The && chain makes the script do nothing, rather than throw, while the page has not yet
        // defined the handler.
        val js = "window.LiveBridge&&window.LiveBridge.onNativeEvent&&window.LiveBridge.onNativeEvent($payload);"
        // evaluateJavascript must run on the WebView's thread, and a caller already on it skips
        // the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null)
        } else {
            main.post { webView.evaluateJavascript(js, null) }
        }
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        // Unparseable text is logged and dropped, and since no callbackId can be read, the page
        // gets no answer.
        val message = runCatching { JSONObject(json) }.getOrElse {
            LoggerHolder.warn(TAG, "bad bridge message: $json")
            return
        }
        main.post {
            // A missing action becomes "" and falls to the unknown-action branch. Missing params
            // become an empty object, so the opt reads return their defaults ("", false, 0).
            dispatch(message.optString("action"), message.optJSONObject("params") ?: JSONObject(),
                message.optString("callbackId"))
        }
    }

    private fun dispatch(action: String, params: JSONObject, callbackId: String) {
        // Map plus puts the result after callbackId, so a result key also named callbackId
        // replaces it.
        val reply = { result: Map<String, Any?> ->
            if (callbackId.isNotEmpty()) emitEvent("native_callback", mapOf("callbackId" to callbackId) + result)
        }
        // An unset handler makes its branch a no-op, so actions that answer from a handler
        // callback (such as app_prepareSecondary) send no native_callback. In the same case
        // app_openHostRoute answers opened=false and live_getMode answers mode=null.
        when (action) {
            "app_close" -> LiveSdk.closeHandler?.invoke()
            "app_back" -> reply(mapOf("handled" to LiveSdk.handleBackPress()))
            "app_setTheme" -> LiveSdk.applyTheme(if (params.optString("theme") == "dark") LiveTheme.DARK else LiveTheme.LIGHT)
            "app_setSystemBarsHidden" -> LiveSdk.systemBarsHandler?.invoke(params.optBoolean("hidden"))
            "app_refreshLayout" -> LiveSdk.layoutRefreshHandler?.invoke()
            "app_pickImage" -> LiveSdk.imagePicker().pick { path, error -> reply(mapOf("path" to path, "error" to error)) }
            "app_openPay" -> LiveSdk.openPayPage(params.optString("url"))
            "app_openHostRoute" ->
                reply(mapOf("opened" to (LiveSdk.hostRouteOpener?.invoke(params.optString("route")) == true)))
            "app_prepareSecondary" -> LiveSdk.secondaryPrepareHandler?.invoke(params.optString("page")) { ready ->
                reply(mapOf("ready" to ready))
            }
            "app_secondaryRendered" ->
                LiveSdk.secondaryRenderedHandler?.invoke(params.optString("page"), params.optBoolean("roomVisible"))
            "app_screenCapturePage" ->
                LiveSdk.screenCaptureHandler?.invoke(params.optString("page"), params.optBoolean("inRoom"))
            "auth_refreshSession" -> LiveSdk.scope().launch {
                // An exception from the refresh, the session read or the injector is logged and
                // turns ok to false.
                val ok = runCatching {
                    LiveSdk.sessionProvider().refreshToken()
                    val session = LiveSdk.sessionProvider().sessionJson()
                    // The session is read only after refreshToken returns, and only the injector
                    // call is switched to the main dispatcher.
                    withContext(Dispatchers.Main) { LiveSdk.sessionInjector?.invoke(session) }
                }.onFailure { LoggerHolder.warn(TAG, "session refresh failed", it) }.isSuccess
                // This may run off the main thread, and emitEvent then posts the script to the
                // main looper.
                reply(mapOf("ok" to ok))
            }
            "live_setPanelOpen" -> LiveSdk.panelOpenListener?.invoke(params.optBoolean("open"))
            "live_setHorizontalGesture" -> LiveSdk.horizontalGestureListener?.invoke(params.optBoolean("owns"))
            "live_tabSwipe" -> LiveSdk.tabSwipeListener?.invoke(params.optString("direction"))
            "live_setFeedTabVisible" -> LiveSdk.feedTabVisibleListener?.invoke(params.optBoolean("visible"))
            "live_recommendRetry" -> LiveSdk.recommendRetryListener?.invoke()
            "live_roomEntryBegin" ->
                LiveSdk.roomEntryBeginHandler?.invoke(params.optString("entryId"), params.optBoolean("fromRoom"))
            "live_roomEntry" -> LiveSdk.roomEntryActionHandler?.invoke(params.optString("action"),
                params.optString("entryId")) { ok -> reply(mapOf("ok" to ok)) }
            "live_openFeed" -> LiveSdk.openFeedHandler?.invoke()
            "live_getMode" -> reply(mapOf("mode" to LiveSdk.modeProvider?.invoke()?.name))
            "live_enterRoom" -> LiveSdk.roomSelectHandler?.invoke(
                LiveRoom.fromPayload(params.getJSONObject("room")), params.optInt("index"))
            "live_setCoverVisible" -> LiveSdk.coverVisibilityHandler?.invoke(params.optBoolean("visible"))
            "live_exitRoom" -> LiveSdk.roomCoordinator?.exitRoom(true)
            else -> LoggerHolder.warn(TAG, "unknown bridge action: $action")
        }
    }

    private companion object {
        const val TAG = "LiveBridge"
    }
}
