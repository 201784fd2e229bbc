/*
 * Drives LiveSdkPlugin through its MethodChannel against a local API server. setUp points the
 * entry-point property at the server, builds a host Activity, resets the plugin's one-time
 * registration flag and sets up the channel on a new FlutterEngine. Each test sends methods with
 * call() and checks the reply together with LiveSdk's runtime scope and the activities the host
 * starts. tearDown closes the container through the channel before it finishes activities and
 * stops the server.
 */
package app.livesdk

import android.app.Activity
import app.lease.LiveSdk
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.api.LiveApiServer
import testing.LiveTestHost

/** The Flutter channel, driven as the Dart side would drive it. */
@RunWith(RobolectricTestRunner::class)
class LiveSdkPluginTest {
    private lateinit var server: LiveApiServer
    private lateinit var channel: MethodChannel
    private lateinit var host: Activity

    /** One reply: value, error code and message, or "notImplemented". */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: Pair<String, String?>? = null
        var notImplemented = false
        /**
         * All three callbacks set this, so call() can wait for whichever reply comes.
         */
        var answered = false
        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode to errorMessage; answered = true }
        override fun notImplemented() { notImplemented = true; answered = true }
    }

    /**
     * Sends the method, then idles through LiveTestHost until the reply is answered, and returns
     * it for the assertions.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Reply =
        Reply().also { channel.invokeMethod(method, args, it); LiveTestHost.idle { it.answered } }

    @Before
    fun setUp() {
        server = LiveApiServer.start()
        // Set before setupChannel, so the property names this test's server from the start.
        System.setProperty("live.sdk.entryPoints", server.baseUrl())
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The plugin tracks the container on the first Application it sees; each test has a new one.
        LiveSdkPlugin::class.java.getDeclaredField("callbacksRegistered").apply { isAccessible = true }.setBoolean(null, false)
        val engine = FlutterEngine()
        LiveSdkPlugin.INSTANCE.setupChannel(host, engine)
        // Built on the same engine's messenger with the plugin's channel name; every call() goes
        // through it.
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "com.cartoonclient/live_sdk")
    }

    @After
    fun tearDown() {
        // Close runs while the channel still works; the server is stopped last, after the
        // activities are gone.
        call("close")
        LiveTestHost.finishAll()
        server.stop()
    }

    @Test
    fun initializeValidatesAndReusesAnEqualConfig() {
        // A hostUid of only a space counts as empty and comes back as a channel error rather than
        // as a value.
        assertEquals("live_sdk_error" to "hostUid is empty", call("initialize", mapOf("hostUid" to " ")).error)
        val uid = "flutter-" + System.nanoTime()
        assertEquals(mapOf("success" to true, "error" to null), call("initialize", mapOf("hostUid" to uid, "theme" to "light")).value)
        // Kept for identity checks: the same hostUid with no theme keeps this scope, and another
        // hostUid replaces it.
        val scope = LiveSdk.runtimeScope()
        assertEquals(true, call("isInitialized").value)
        assertEquals(true, call("isAuthReady").value)
        assertEquals(false, call("isOpen").value)
        call("initialize", mapOf("hostUid" to uid))
        assertSame(scope, LiveSdk.runtimeScope())
        call("initialize", mapOf("hostUid" to "$uid-other"))
        assertNotSame(scope, LiveSdk.runtimeScope())
    }

    @Test
    fun walletBalanceComesFromTheApiAndFailureReportsAnErrorWithZeros() {
        val uid = "wallet-" + System.nanoTime()
        call("initialize", mapOf("hostUid" to uid))
        server.setWallet(uid, 120, 7)
        // Balances come back as Long, so the expected map uses 120L and 7L; Int values would not
        // be equal in the map.
        assertEquals(mapOf("code" to 0, "message" to "ok", "diamond" to 120L, "diamondDebt" to 7L), call("getWalletBalance").value)
        // After close, the wallet brings the runtime back with the last config.
        call("close")
        assertEquals(mapOf("code" to 0, "message" to "ok", "diamond" to 120L, "diamondDebt" to 7L), call("getWalletBalance").value)
        // With the server down, the reply is still a success value, carrying code -1 and zero
        // balances.
        server.stop()
        val failed = call("getWalletBalance").value as Map<*, *>
        assertEquals(listOf<Any>(-1, 0L, 0L), listOf(failed["code"], failed["diamond"], failed["diamondDebt"]))
        // Methods the plugin does not know answer notImplemented.
        assertEquals(true, call("somethingElse").notImplemented)
    }

    @Test
    fun openShowsOneContainerAndCloseRemovesIt() {
        call("initialize", mapOf("hostUid" to "open-" + System.nanoTime()))
        assertEquals(true, call("open", mapOf("theme" to "dark")).value)
        // The open started the container activity at the HOME page; the test launches it next so
        // that isOpen turns true.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("HOME", intent.getStringExtra("extra_page"))
        val container = LiveTestHost.start(intent, LiveContainerActivity::class.java)
        assertEquals(true, call("isOpen").value)
        // While a container is open, neither open nor openRecharge starts another activity.
        call("open")
        call("openRecharge")
        assertNull(shadowOf(host).nextStartedActivity)
        call("close")
        // Close finishes the container asynchronously, so the test waits for isFinishing before it
        // checks isOpen.
        LiveTestHost.idle { container.isFinishing }
        assertEquals(false, call("isOpen").value)
        // The next open brings the runtime back, and its container loads the entry.
        call("openRecharge", mapOf("theme" to "dark"))
        val again = LiveTestHost.start(shadowOf(host).nextStartedActivity, LiveContainerActivity::class.java)
        val web = (again.supportFragmentManager.fragments.first() as LiveContainerFragment).webView
        LiveTestHost.idle { shadowOf(web).lastLoadedUrl != null }
        // The recharge page is the #/recharge route of the entry page on the server's base URL.
        assertEquals("${server.baseUrl()}/h5/index.html#/recharge", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun openRechargeStartsAtRechargeOrTakesTheEmbeddedRoute() {
        call("initialize", mapOf("hostUid" to "recharge-" + System.nanoTime()))
        call("openRecharge", mapOf("theme" to "light"))
        assertEquals("RECHARGE", shadowOf(host).nextStartedActivity.getStringExtra("extra_page"))
        val embedded = LiveSDK.createFragment() as LiveContainerFragment
        // Once an embedded container has loaded, openRecharge answers true without starting an
        // activity.
        LiveTestHost.embed(embedded)
        LiveTestHost.idle { shadowOf(embedded.webView).lastLoadedUrl != null }
        assertEquals(true, call("openRecharge", mapOf("theme" to "light")).value)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
