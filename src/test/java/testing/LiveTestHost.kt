package testing

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import standin.api.LiveApiServer

/** Test host: a live API stand-in the SDK is pointed at by its setting, and a host Activity. */
object LiveTestHost {
    private var server: LiveApiServer? = null
    private val controllers = ArrayList<ActivityController<*>>()

    fun start(server: LiveApiServer = LiveApiServer.start(), hostUid: String = "u1"): LiveApiServer {
        LiveSDK.close()
        // A resumed runtime keeps its first context and the hosts stored there: the last server stops answering.
        if (this.server !== server) this.server?.stop()
        this.server = server
        System.setProperty("live.sdk.entryPoints", server.baseUrl())
        RuntimeEnvironment.getApplication().getSharedPreferences("live_sdk_seeds", 0).edit().clear().commit()
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("app", hostUid, "key", true))
        return server
    }

    /** A resumed host Activity holding [fragment] (an embedded container). */
    fun embed(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { controllers += it }.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return activity
    }

    /** Runs main-looper work until [done] holds, giving background work up to [timeoutMs]. */
    fun idle(timeoutMs: Long = 5_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The standalone container [open] starts from a host Activity, with its entry loaded. */
    fun standalone(open: (Activity) -> Unit): Pair<LiveContainerActivity, LiveContainerFragment> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { controllers += it }.get()
        open(host)
        val activity = start(shadowOf(host).nextStartedActivity, LiveContainerActivity::class.java)
        val fragment = activity.supportFragmentManager.fragments.first() as LiveContainerFragment
        idle { shadowOf(fragment.webView).lastLoadedUrl != null }
        return activity to fragment
    }

    /** Starts the Activity [intent] asks for, as the system would. */
    fun <T : Activity> start(intent: android.content.Intent, type: Class<T>): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /** Destroys the Activities of the last test, releasing the container slot. */
    fun finishAll() {
        controllers.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controllers.clear()
        idle()
    }

    /** Scripts run in [web], with their callbacks (test classes use RecordingWebView). */
    fun scripts(web: WebView) = Shadow.extract<RecordingWebView>(web).scripts

    /** Data of each [event] the bridge sent to the page in [web]. */
    fun events(web: WebView, event: String): List<JSONObject> = scripts(web)
        .map { it.first.substringAfter("onNativeEvent(", "").substringBeforeLast(");") }
        .filter { it.startsWith("{\"event\"") }.map(::JSONObject)
        .filter { it.getString("event") == event }.map { it.getJSONObject("data") }

    /** What a page does: window.NativeBridge.postMessage(JSON {action, params, callbackId}). */
    fun post(web: WebView, action: String, params: JSONObject = JSONObject(), callbackId: String = "cb") {
        val bridge = shadowOf(web).getJavascriptInterface("NativeBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge,
            JSONObject().put("action", action).put("params", params).put("callbackId", callbackId).toString())
        idle()
    }

    /** A vertical one-finger gesture through the points [ys] on [view], then its settle animation. */
    fun drag(view: android.view.View, vararg ys: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }
}
