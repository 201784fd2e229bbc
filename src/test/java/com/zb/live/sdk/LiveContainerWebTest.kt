/*
 * Drives the live container, either standalone in its own activity or embedded as a fragment, with
 * a RecordingWebView shadow that records loaded URLs and evaluated scripts. Page messages arrive
 * through LiveTestHost.post, script results are answered by hand, and events() reads, by name, the
 * events the container delivered to the page. The tests cover the entry load and the injected
 * state, back and close handling, panel and keyboard blocking of the pager, full-screen secondary
 * pages with their callback order, screen-capture protection, image picking, the pay page, error
 * covers with retry, and session refresh. A server is started for each test instance and stopped
 * after all activities are finished.
 */
package com.zb.live.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import app.lease.LiveSdk
import app.nav.ContainerPage
import app.nav.EmbedMode
import app.nav.SecondaryPresentation
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.LiveTestHost
import testing.LiveTestHost.events
import testing.LiveTestHost.idle
import testing.LiveTestHost.post
import testing.LiveTestHost.scripts
import testing.RecordingWebView

/** The container screen as hosts open it and its page drives it (needs the feed part's classes). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LiveContainerWebTest {
    /**
     * Host callback calls in the order they arrive; only embedded() registers the callback.
     */
    private val calls = ArrayList<String>()
    /**
     * Each method appends a short name, so a test can compare the whole sequence at once.
     */
    private val callback = object : LiveContainerCallback {
        override fun willEnterSecondary() { calls += "willEnter" }
        override fun didEnterSecondary() { calls += "didEnter" }
        override fun willExitSecondary() { calls += "willExit" }
        override fun didExitSecondary() { calls += "didExit" }
        override fun onRequestClose() { calls += "close" }
    }

    // A later test's runtime may resume with this one's stored API host: stop it so it is not chosen.
    private val server = LiveTestHost.start()

    /**
     * The callback is set on LiveSDK itself, so it is cleared here; otherwise it would reach a
     * later test.
     */
    @After
    fun tearDown() {
        LiveTestHost.finishAll()
        LiveSDK.setContainerCallback(null)
        server.stop()
    }

    /**
     * Creates a HOME page in BOTTOM_TABS mode; the wait ends once the web view has loaded its
     * first URL.
     */
    private fun embedded(presentation: SecondaryPresentation = SecondaryPresentation.AUTOMATIC): LiveContainerFragment {
        LiveSDK.setContainerCallback(callback)
        val fragment = LiveSDK.createFragment(null, ContainerPage.HOME, EmbedMode.BOTTOM_TABS, presentation)
        LiveTestHost.embed(fragment)
        return (fragment as LiveContainerFragment).also { f -> idle { shadowOf(f.webView).lastLoadedUrl != null } }
    }

    /**
     * The shadow WebView loads nothing, so onPageFinished is called by hand with the last URL; the
     * wait ends when the script with packageVersion has been evaluated.
     */
    private fun finishLoad(web: WebView) {
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        idle { scripts(web).any { it.first.contains("packageVersion") } }
    }

    /**
     * Replies to the latest script that was evaluated with a result callback, as the page would,
     * and then lets the looper run.
     */
    private fun answerLast(web: WebView, value: String) {
        scripts(web).last { it.second != null }.second!!.onReceiveValue(value)
        idle()
    }

    /**
     * A main-frame GET with no gesture and no redirect, which is enough for the clients'
     * request-taking methods.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Lets the dialog transition's frames, timeouts and animations run (3 s in 100 ms steps). */
    private fun advance() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Infix and binds tighter than !=, so this tests the FLAG_SECURE bit of the window flags.
     */
    private fun secure(activity: Activity) = activity.window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun entryLoadsWithVersionAndPageFinishPushesState() {
        // Robolectric's system UI (package-private): a status bar and a three-button navigation bar.
        val ui = Class.forName("org.robolectric.shadows.SystemUi")
        fun member(name: String) = ui.getDeclaredField(name).apply { isAccessible = true }.get(null)
        // Reflection is needed because the class and its members are package-private; with these
        // bars, the insets reach the page as top 24 and bottom 48.
        ui.declaredMethods.first { it.name == "setBehavior" }.apply { isAccessible = true }.invoke(
            ui.getDeclaredMethod("systemUiForDefaultDisplay").apply { isAccessible = true }.invoke(null),
            member("STANDARD_STATUS_BAR"), member("THREE_BUTTON_NAVIGATION"))
        val base = server.baseUrl()
        // standalone returns the started container activity and its fragment as a pair.
        val (activity, fragment) = LiveTestHost.standalone { LiveSDK.open(it) }
        val web = fragment.webView
        assertEquals("$base/h5/index.html#/", shadowOf(web).lastLoadedUrl)
        // The bridge already reports the version before the page has finished loading.
        assertEquals("1.0.0", fragment.bridge.getVersionInfo().packageVersion)
        // Emitted before finishLoad, so the event has to be held until the page is ready; it is
        // delivered exactly once, with n of 1.
        LiveSdk.emit("queued_before_load", mapOf("n" to 1))

        finishLoad(web)
        val js = scripts(web).map { it.first }
        // When open is given no theme, the page is themed light.
        assertTrue(js.any { it.contains("'data-live-theme','light'") })
        assertEquals(24 to 48, events(web, "system_insets").last().let { it.getInt("top") to it.getInt("bottom") })
        // The first script with packageVersion also carries the session with userId u1.
        assertTrue(js.first { it.contains("packageVersion") }.contains("\"userId\":\"u1\""))
        assertEquals(listOf(1), events(web, "queued_before_load").map { it.getInt("n") })
        post(web, "app_close")
        // app_close from a standalone page finishes its activity.
        assertTrue(activity.isFinishing)

        LiveTestHost.finishAll()
        val recharge = LiveTestHost.standalone { LiveSDK.openRecharge(it, LiveTheme.DARK) }
        assertEquals("$base/h5/index.html#/recharge", shadowOf(recharge.second.webView).lastLoadedUrl)
        // Back at a standalone page's root closes it.
        recharge.first.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page through a script; the answer close makes the container finish.
        answerLast(recharge.second.webView, "\"close\"")
        assertTrue(recharge.first.isFinishing)
    }

    @Test
    fun embeddedBackCloseThemePanelAndKeyboard() {
        val fragment = embedded()
        val web = fragment.webView
        finishLoad(web)
        // At the page's root, back is left to the host; with page history the page goes back.
        post(web, "app_back", callbackId = "b1")
        // The page answers 0 while the web view has no history, so the reply for b1 reports
        // handled false and back stays with the host.
        answerLast(web, "\"0\"")
        assertEquals(false, events(web, "native_callback").last().getBoolean("handled"))
        shadowOf(web).setCanGoBack(true)
        // With history, the same 0 answer leads to one goBack; handleBack reports true and the
        // activity stays open.
        assertTrue(LiveSDK.handleBack())
        answerLast(web, "\"0\"")
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(fragment.requireActivity().isFinishing)

        post(web, "app_close")
        // When embedded, app_close reaches the host callback as onRequestClose.
        assertEquals(listOf("close"), calls)
        post(web, "app_setTheme", JSONObject().put("theme", "dark"))
        // Feed events may land after the theme script: the latest theme script is the one read.
        assertTrue(scripts(web).last { it.first.contains("data-live-theme") }.first.contains("'data-live-theme','dark'"))

        val root = fragment.gestureRoot!!
        post(web, "live_setPanelOpen", JSONObject().put("open", true))
        // The flag follows live_setPanelOpen and blocks the gesture root's pager while the panel
        // is open.
        assertTrue(root.panelBlocksPager)
        post(web, "live_setPanelOpen", JSONObject().put("open", false))
        assertFalse(root.panelBlocksPager)
        // Insets with a 300 px IME are sent to the root, as when the keyboard shows.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        assertEquals("300 true", events(web, "system_keyboard").last().let { "${it.getInt("height")} ${it.getBoolean("visible")}" })
        // A visible keyboard blocks the pager even though the panel is closed.
        assertTrue(root.panelBlocksPager)
    }

    @Test
    fun fullScreenSecondaryTellsHostInOrder() {
        val fragment = embedded(SecondaryPresentation.FULL_SCREEN)
        val web = fragment.webView
        finishLoad(web)
        val root = fragment.gestureRoot!!
        // The original parent is kept to check that the root leaves it for the secondary page and
        // later returns to it.
        val home = root.parent
        post(web, "app_screenCapturePage", JSONObject().put("page", "profile").put("inRoom", false))
        // advance lets the transition run before the root's parent is checked.
        advance()
        assertNotSame(home, root.parent)
        post(web, "app_secondaryRendered", JSONObject().put("page", "profile").put("roomVisible", false))
        post(web, "app_screenCapturePage", JSONObject().put("page", "home").put("inRoom", false))
        // The return to home is reported in the same two steps, and the next advance moves the
        // root back.
        post(web, "app_secondaryRendered", JSONObject().put("page", "home").put("roomVisible", false))
        advance()
        assertSame(home, root.parent)
        // Each entry and exit is told to the host twice, before and after, in this order.
        assertEquals(listOf("willEnter", "didEnter", "willExit", "didExit"), calls)
    }

    @Test
    fun screenCaptureProtectionFollowsPage() {
        val (activity, fragment) = LiveTestHost.standalone { LiveSDK.open(it) }
        // Protection is on at start, off for recharge outside a room, and on again for following
        // inside a room.
        assertTrue(secure(activity))
        post(fragment.webView, "app_screenCapturePage", JSONObject().put("page", "recharge").put("inRoom", false))
        assertFalse(secure(activity))
        post(fragment.webView, "app_screenCapturePage", JSONObject().put("page", "following").put("inRoom", true))
        assertTrue(secure(activity))
    }

    @Test
    fun embeddedProtectionStaysWhileTheHostIsPaused() {
        val fragment = embedded()
        val host = fragment.requireActivity()
        assertTrue(secure(host))
        // Leaving the app pauses the container: the recents snapshot is taken after that.
        host.supportFragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow()
        assertTrue(secure(host))
    }

    @Test
    fun imagePickAnswersCachedPathOrPermissionDenied() {
        val (activity, fragment) = LiveTestHost.standalone { LiveSDK.open(it) }
        val web = fragment.webView
        post(web, "app_pickImage", callbackId = "p1")
        // The pick asks for a permission first; denying it answers p1 with permission_denied and a
        // null path, in a single callback.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val denied = events(web, "native_callback").single()
        assertEquals("p1 permission_denied true", "${denied.getString("callbackId")} ${denied.getString("error")} ${denied.isNull("path")}")

        // The permission is granted up front, so the second pick goes on to the picker.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        post(web, "app_pickImage", callbackId = "p2")
        val uri = Uri.parse("content://picker.test/images/1")
        // The stream is registered before the result arrives, so the container's copy reads these
        // three bytes.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle { events(web, "native_callback").size == 2 }
        val path = events(web, "native_callback").last().getString("path")
        // The copy is written into the live_pick folder of the cache directory and holds the
        // picked bytes.
        assertEquals(File(activity.cacheDir, "live_pick"), File(path).parentFile)
        assertEquals(listOf<Byte>(1, 2, 3), File(path).readBytes().toList())
    }

    @Test
    fun payPageOpensUrlHandsOutOtherSchemesAndReportsClose() {
        val (activity, fragment) = LiveTestHost.standalone { LiveSDK.open(it) }
        finishLoad(fragment.webView)
        val url = "https://pay.example/checkout?order=7"
        post(fragment.webView, "app_openPay", JSONObject().put("url", url))
        val pay = LiveTestHost.start(shadowOf(activity).nextStartedActivity, PayH5Activity::class.java)
        // Searches the view tree depth first for the first WebView.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val payWeb = find(pay.window.decorView)!!
        assertEquals(url, shadowOf(payWeb).lastLoadedUrl)
        val client = shadowOf(payWeb).webViewClient
        // An https navigation stays in the pay web view; another scheme is taken over and started
        // as an intent with that URI as its data.
        assertFalse(client.shouldOverrideUrlLoading(payWeb, request("https://pay.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(payWeb, request("alipays://platformapi/startapp?id=1")))
        assertEquals(Uri.parse("alipays://platformapi/startapp?id=1"), shadowOf(pay).nextStartedActivity.data)

        pay.finish()
        LiveTestHost.finishAll()
        // Closing the pay page tells the container page once, through pay_page_closed.
        assertEquals(1, events(fragment.webView, "pay_page_closed").size)
    }

    @Test
    fun failedMainFrameLoadShowsCoverThenRetriesEntry() {
        val fragment = embedded()
        val web = fragment.webView
        val entry = shadowOf(web).lastLoadedUrl
        val root = fragment.gestureRoot!!
        val missing = entry.substringBefore("index.html") + "missing.html"
        web.loadUrl(missing)
        // A main-frame error with a null response is enough to put up the cover as the root's last
        // child.
        shadowOf(web).webViewClient.onReceivedHttpError(web, request(missing), null)
        val cover = root.getChildAt(root.childCount - 1) as ViewGroup
        val texts = (0 until cover.childCount).map { (cover.getChildAt(it) as TextView).text.toString() }
        // One cover text carries the package version 1.0.0, and the pager is blocked while the
        // cover is up.
        assertTrue(texts.contains("版本 1.0.0"))
        assertTrue(root.panelBlocksPager)

        // Clicking that cover child reloads the entry URL, removes the cover and unblocks the
        // pager.
        cover.getChildAt(texts.indexOf("重试")).performClick()
        idle { shadowOf(web).lastLoadedUrl == entry }
        assertEquals(-1, root.indexOfChild(cover))
        assertFalse(root.panelBlocksPager)
    }

    @Test
    fun noAnsweringApiHostShowsCoverAndRetryLoadsOnceOneAnswers() {
        // With an empty seed list no API host is found, so no URL loads, and the blocked pager is
        // the sign that the cover is up.
        server.setSeeds(emptyList())
        val fragment = LiveSDK.createFragment() as LiveContainerFragment
        LiveTestHost.embed(fragment)
        val root = fragment.gestureRoot!!
        idle { root.panelBlocksPager }
        val cover = root.getChildAt(root.childCount - 1) as ViewGroup
        val texts = (0 until cover.childCount).map { (cover.getChildAt(it) as TextView).text.toString() }
        // The seeds are restored before the click, so the retry finds this server and loads its
        // entry.
        server.setSeeds(listOf(server.baseUrl()))
        cover.getChildAt(texts.indexOf("重试")).performClick()
        idle { shadowOf(fragment.webView).lastLoadedUrl != null }
        assertEquals("${server.baseUrl()}/h5/index.html#/", shadowOf(fragment.webView).lastLoadedUrl)
        assertFalse(root.panelBlocksPager)
    }

    @Test
    fun refreshedSessionKeepsTheContainerKeys() {
        val web = embedded().webView
        finishLoad(web)
        // The session JSON sits in the first packageVersion script between __LIVE_SESSION__||{},
        // and );})(); and is cut out there.
        val loaded = JSONObject(scripts(web).first { it.first.contains("packageVersion") }.first.substringAfter("__LIVE_SESSION__||{},").substringBefore(");})();"))
        post(web, "auth_refreshSession")
        idle { scripts(web).any { it.first.startsWith("window.__LIVE_SESSION__=") } }
        // The refresh assigns window.__LIVE_SESSION__ directly; its JSON runs from after = to
        // before ;window.LiveBridge.
        val refreshed = scripts(web).last { it.first.startsWith("window.__LIVE_SESSION__=") }.first
            .let { JSONObject(it.substringAfter("=").substringBefore(";window.LiveBridge")) }
        assertNotEquals(loaded.getString("token"), refreshed.getString("token"))
        // The token is new but the key set is the same, so the refresh keeps every key the
        // container added, and tabEmbed stays true for this embedded container.
        assertEquals(loaded.keys().asSequence().toSet(), refreshed.keys().asSequence().toSet())
        assertEquals(true, refreshed.getBoolean("tabEmbed"))
    }
}
